package com.melrora.wallet.kit.bitcoin

import com.melrora.wallet.kit.crypto.Hashes
import java.io.ByteArrayOutputStream
import java.math.BigInteger

/**
 * BIP143 segregated-witness transaction digest: the `hashPrevouts`,
 * `hashSequence` and `hashOutputs` aggregates and the resulting sighash, for
 * `SIGHASH_ALL`.
 */
object Bip143 {

    const val SIGHASH_ALL = 0x01

    /** `sha256d` of every input's outpoint, concatenated in order. */
    fun hashPrevouts(tx: BitcoinTransaction): ByteArray =
        Hashes.sha256d(
            tx.inputs.fold(ByteArray(0)) { acc, input -> acc + BitcoinTransaction.outpoint(input) },
        )

    /** `sha256d` of every input's sequence, concatenated in order. */
    fun hashSequence(tx: BitcoinTransaction): ByteArray {
        val out = ByteArrayOutputStream()
        tx.inputs.forEach { out.writeUInt32(it.sequence) }
        return Hashes.sha256d(out.toByteArray())
    }

    /** `sha256d` of every output, concatenated in order. */
    fun hashOutputs(tx: BitcoinTransaction): ByteArray =
        Hashes.sha256d(
            tx.outputs.fold(ByteArray(0)) { acc, output -> acc + BitcoinTransaction.serializeOutput(output) },
        )

    /** The scriptCode for a P2WPKH input: `0x76a914 <hash160> 0x88ac`. */
    fun p2wpkhScriptCode(pubKeyHash: ByteArray): ByteArray {
        // The 0x14 opcode below pushes exactly 20 bytes, the size of a hash160.
        require(pubKeyHash.size == 20)
        return byteArrayOf(0x76.toByte(), 0xa9.toByte(), 0x14) +
            pubKeyHash +
            byteArrayOf(0x88.toByte(), 0xac.toByte())
    }

    /**
     * The BIP143 preimage for [inputIndex], which spends an output of [value]
     * satoshis locked by [scriptCode].
     */
    fun preimage(
        tx: BitcoinTransaction,
        inputIndex: Int,
        scriptCode: ByteArray,
        value: BigInteger,
        sighashType: Int = SIGHASH_ALL,
    ): ByteArray {
        // Other sighash types need some of these aggregates zeroed or narrowed, so only ALL is
        // accepted.
        require(sighashType == SIGHASH_ALL) { "only SIGHASH_ALL is supported" }
        val input = tx.inputs[inputIndex]
        val out = ByteArrayOutputStream()
        // The field order is fixed by BIP143. Moving any write changes the digest and invalidates
        // the signature.
        out.writeUInt32(tx.version.toLong())
        out.write(hashPrevouts(tx))
        out.write(hashSequence(tx))
        out.write(BitcoinTransaction.outpoint(input))
        // For P2WPKH the scriptCode is 25 bytes, so the compact size is a single byte.
        out.writeCompactSize(scriptCode.size.toLong())
        out.write(scriptCode)
        // The amount of the spent output is committed here. A wrong value yields a signature the
        // network rejects.
        out.writeUInt64(value)
        out.writeUInt32(input.sequence)
        out.write(hashOutputs(tx))
        out.writeUInt32(tx.lockTime)
        // Written as four bytes here, while the signature carries the same type as one trailing
        // byte.
        out.writeUInt32(sighashType.toLong())
        return out.toByteArray()
    }

    /** The `sha256d` digest that gets signed. */
    fun sighash(
        tx: BitcoinTransaction,
        inputIndex: Int,
        scriptCode: ByteArray,
        value: BigInteger,
        sighashType: Int = SIGHASH_ALL,
    ): ByteArray = Hashes.sha256d(preimage(tx, inputIndex, scriptCode, value, sighashType))
}
