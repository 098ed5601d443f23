package com.melrora.wallet.kit.bitcoin

import com.melrora.wallet.kit.crypto.Hashes
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Legacy sighash in the straightforward SIGHASH_ALL form, with no segwit
 * semantics. Only sighash type 0x01 is accepted.
 */
public object LegacySighash {
    /**
     * Preimage: the transaction serialized without witness, where every
     * scriptSig is empty except the signed input's, which carries the spent
     * script, followed by uint32(sighashType).
     */
    @Throws(IOException::class)
    public fun preimage(
        tx: BitcoinTransaction,
        inputIndex: Int,
        spentScript: ByteArray,
        sighashType: Int = 0x01,
    ): ByteArray {
        require(sighashType == 0x01) { "only SIGHASH_ALL is supported" }
        // An out-of-range index throws instead of hashing for another input.
        require(inputIndex in tx.inputs.indices)
        // Only the signed input carries a script; every other scriptSig is blanked.
        val scripts = tx.inputs.indices.map { i ->
            if (i == inputIndex) spentScript else ByteArray(0)
        }
        val stripped = BitcoinTransaction(
            inputs = tx.inputs,
            outputs = tx.outputs,
            version = tx.version,
            lockTime = tx.lockTime,
            scriptSigs = scripts,
        )
        val out = ByteArrayOutputStream()
        out.write(stripped.serializeWithoutWitness())
        // The sighash type follows the serialized transaction as a uint32.
        out.writeUInt32(sighashType.toLong())
        return out.toByteArray()
    }

    /**
     * Digest to sign: double SHA-256 of the preimage.
     */
    @Throws(IOException::class)
    public fun sighash(
        tx: BitcoinTransaction,
        inputIndex: Int,
        spentScript: ByteArray,
        sighashType: Int = 0x01,
    ): ByteArray = Hashes.sha256d(preimage(tx, inputIndex, spentScript, sighashType))
}
