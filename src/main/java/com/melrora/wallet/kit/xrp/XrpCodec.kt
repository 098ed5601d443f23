package com.melrora.wallet.kit.xrp

import com.melrora.wallet.kit.crypto.Hashes
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger

object XrpCodec {

    const val ARRAY_END = 0xF1
    const val OBJECT_END = 0xE1
    const val TRANSACTION_TYPE_PAYMENT = 0

    /**
     * 10^17 drops, which at 10^6 drops per XRP is 10^11 XRP.
     */
    val MAX_DROPS: BigInteger = BigInteger.TEN.pow(17)

    // "STX\0" and "TXN\0"
    internal val HASH_PREFIX_SIGN = byteArrayOf(0x53, 0x54, 0x58, 0x00)
    private val HASH_PREFIX_TRANSACTION_ID = byteArrayOf(0x54, 0x58, 0x4E, 0x00)

    /** field ID header bytes for a type code and field code */
    fun fieldHeader(typeCode: Int, fieldCode: Int): ByteArray = when {
        // Both codes fit in one nibble each, e.g. type 1, field 2 gives the single byte 0x12.
        typeCode < 16 && fieldCode < 16 ->
            byteArrayOf(((typeCode shl 4) or fieldCode).toByte())
        typeCode < 16 ->
            byteArrayOf((typeCode shl 4).toByte(), fieldCode.toByte())
        // The first byte keeps a zero high nibble, so a decoder can tell the type byte follows.
        fieldCode < 16 ->
            byteArrayOf(fieldCode.toByte(), typeCode.toByte())
        else ->
            byteArrayOf(0, typeCode.toByte(), fieldCode.toByte())
    }

    /** VL length prefix for blobs up to 12480 bytes */
    fun lengthPrefix(length: Int): ByteArray = when {
        length in 0 until 193 -> byteArrayOf(length.toByte())
        length <= 12480 -> {
            val encoded = length - 193
            // Length 193 becomes C1 00 and length 12480 becomes F0 FF (12287 = 0x2FFF).
            byteArrayOf((193 + (encoded ushr 8)).toByte(), (encoded and 0xFF).toByte())
        }
        else -> throw IllegalArgumentException("blob too long")
    }

    /** callers must sort fields into canonical order themselves */
    @Throws(IOException::class)
    fun serialize(fields: List<XrpField>): ByteArray {
        val out = ByteArrayOutputStream()
        for (field in fields) {
            out.write(field.header)
            out.write(field.value)
        }
        return out.toByteArray()
    }

    /** transaction ID: sha512Half of "TXN\0" plus the blob */
    fun transactionHash(txBlob: ByteArray): ByteArray =
        Hashes.sha512Half(HASH_PREFIX_TRANSACTION_ID + txBlob)
}
