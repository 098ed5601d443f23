package com.melrora.wallet.kit.crypto

import com.melrora.wallet.kit.encoding.toFixedBytes
import java.math.BigInteger

/** A secp256k1 ECDSA signature `(r, s)` with the recovery id of its public key. */
class EcdsaSignature(val r: BigInteger, val s: BigInteger, val recoveryId: Int) {
    fun r32(): ByteArray = r.toFixedBytes(32)

    fun s32(): ByteArray = s.toFixedBytes(32)

    /** DER `SEQUENCE { INTEGER r, INTEGER s }`, without any sighash byte. */
    fun toDer(): ByteArray {
        // toByteArray is the minimal two's-complement form, which is exactly a DER INTEGER body.
        val rBytes = r.toByteArray()
        val sBytes = s.toByteArray()
        val body = byteArrayOf(0x02, rBytes.size.toByte()) + rBytes + byteArrayOf(0x02, sBytes.size.toByte()) + sBytes
        return byteArrayOf(0x30, body.size.toByte()) + body
    }
}
