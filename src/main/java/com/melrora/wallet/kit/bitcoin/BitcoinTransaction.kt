/*
 * Encodes a Bitcoin transaction and derives its ids and size figures from those bytes. Each id,
 * size or weight call re-runs the private serialize in witness or non-witness form. That method
 * writes the version, the inputs with their outpoints and scriptSigs, the outputs through
 * serializeOutput, the optional witness stacks and the lock time. Witnesses and scriptSigs are
 * matched to inputs by index, and the with methods attach them by returning a copy.
 */
package com.melrora.wallet.kit.bitcoin

import com.melrora.wallet.kit.crypto.Hashes
import com.melrora.wallet.kit.encoding.Hex
import com.melrora.wallet.kit.encoding.reversedCopy
import com.melrora.wallet.kit.encoding.toHex
import java.io.ByteArrayOutputStream

/**
 * A Bitcoin transaction. Supports the legacy format and segwit serialization
 * (marker/flag + per-input witness stacks).
 *
 * txid  = double-SHA256 of the *non-witness* serialization, displayed as reversed hex.
 * wtxid = double-SHA256 of the full (witness) serialization.
 */
class BitcoinTransaction(
    val inputs: List<TxInput>,
    val outputs: List<TxOutput>,
    val version: Int = 2,
    val lockTime: Long = 0,
    /** Per-input witness stacks. */
    val witnesses: List<List<ByteArray>> = emptyList(),
    /** Per-input scriptSig. */
    val scriptSigs: List<ByteArray> = emptyList(),
) {
    init {
        // Either list may be empty; otherwise entry i belongs to input i, which serialize relies
        // on.
        require(witnesses.isEmpty() || witnesses.size == inputs.size) { "one witness stack per input" }
        require(scriptSigs.isEmpty() || scriptSigs.size == inputs.size) { "one scriptSig per input" }
    }

    /**
     * A list holding only empty stacks counts as no witness, so serialize emits the legacy form
     * and wtxid equals txid.
     */
    val hasWitness: Boolean get() = witnesses.any { it.isNotEmpty() }

    fun serializeWithoutWitness(): ByteArray = serialize(includeWitness = false)

    fun serialize(): ByteArray = serialize(includeWitness = hasWitness)

    fun txid(): String = Hashes.sha256d(serializeWithoutWitness()).reversedCopy().toHex()

    fun wtxid(): String = Hashes.sha256d(serialize()).reversedCopy().toHex()

    fun size(): Int = serialize().size

    /**
     * Non-witness bytes count four times and witness bytes once: base 100 and total 150 give 450.
     */
    fun weight(): Int = serializeWithoutWitness().size * 3 + serialize().size

    /**
     * Divides by four, rounding up: weight 561 gives 141.
     */
    fun vsize(): Int = (weight() + 3) / 4

    fun withWitnesses(witnesses: List<List<ByteArray>>): BitcoinTransaction =
        BitcoinTransaction(inputs, outputs, version, lockTime, witnesses, scriptSigs)

    fun withScriptSigs(scriptSigs: List<ByteArray>): BitcoinTransaction =
        BitcoinTransaction(inputs, outputs, version, lockTime, witnesses, scriptSigs)

    private fun serialize(includeWitness: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        out.writeUInt32(version.toLong())
        // Marker 0x00 and flag 0x01 sit where the input count would otherwise start, signalling
        // the segwit layout.
        if (includeWitness) {
            out.write(0x00)
            out.write(0x01)
        }
        out.writeCompactSize(inputs.size.toLong())
        for (i in inputs.indices) {
            val input = inputs[i]
            out.write(outpoint(input))
            // An input without a scriptSig is written with a zero length and no script bytes.
            val scriptSig = scriptSigs.getOrElse(i) { EMPTY }
            out.writeCompactSize(scriptSig.size.toLong())
            out.write(scriptSig)
            out.writeUInt32(input.sequence)
        }
        out.writeCompactSize(outputs.size.toLong())
        for (output in outputs) out.write(serializeOutput(output))
        if (includeWitness) {
            // Stacks follow the outputs with no count of their own, so their order alone ties each
            // stack to its input.
            for (stack in witnesses) {
                out.writeCompactSize(stack.size.toLong())
                for (item in stack) {
                    out.writeCompactSize(item.size.toLong())
                    out.write(item)
                }
            }
        }
        out.writeUInt32(lockTime)
        return out.toByteArray()
    }

    companion object {
        /** Sequence value that signals replace-by-fee. */
        const val SEQUENCE_RBF: Long = 4294967293L

        private val EMPTY = ByteArray(0)

        /** outpoint = prevTxid (internal LE byte order) || vout LE-32. */
        internal fun outpoint(input: TxInput): ByteArray {
            val out = ByteArrayOutputStream()
            // Reverses the displayed hex txid into internal byte order.
            out.write(Hex.decode(input.txid).reversedCopy())
            out.writeUInt32(input.vout.toLong())
            return out.toByteArray()
        }

        internal fun serializeOutput(output: TxOutput): ByteArray {
            val out = ByteArrayOutputStream()
            out.writeUInt64(output.value)
            out.writeCompactSize(output.scriptPubKey.size.toLong())
            out.write(output.scriptPubKey)
            return out.toByteArray()
        }
    }
}
