package com.melrora.wallet.kit.tron

import com.melrora.wallet.kit.crypto.Secp256k1

/**
 * Signs a 32-byte TRON transaction id with secp256k1 and returns the 65-byte `r ‖ s ‖ v` signature,
 * where v is the recovery id + 27.
 */
object TronSigner {
    fun sign(txId: ByteArray, privateKey: ByteArray): ByteArray {
        require(txId.size == 32) { "txID must be 32 bytes" }
        val signature = Secp256k1.sign(txId, privateKey)
        // The 32-byte r, the 32-byte s and one v byte make 65 bytes; recovery id 1 becomes v = 28.
        return signature.r32() + signature.s32() + byteArrayOf((signature.recoveryId + 27).toByte())
    }
}
