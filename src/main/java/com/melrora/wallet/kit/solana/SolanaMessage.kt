/*
 * Compiles instructions into a legacy message and serializes it to bytes. compile gathers keys
 * from the fee payer, then the instruction accounts, then the program ids. A key seen more than
 * once is merged by OR-ing its signer and writable flags. The keys are then split into four
 * groups, keeping first-seen order inside each group. The header records how the key list is
 * partitioned, and isWritable reads that back. serialize writes the header, the keys, the
 * blockhash and the instructions, and each instruction refers to keys by their position in the
 * list.
 */
package com.melrora.wallet.kit.solana

import java.io.ByteArrayOutputStream

/**
 * Compiled legacy message. Account ordering follows the deterministic
 * signer-writable → signer-readonly → non-signer-writable → non-signer-readonly
 * rule, with the fee payer first.
 */
internal class SolanaMessage(
    val header: IntArray,
    val accountKeys: List<ByteArray>,
    val recentBlockhash: ByteArray,
    val instructions: List<CompiledInstruction>,
) {
    val signerCount: Int get() = header[0]
    val writableKeys: List<ByteArray>
        get() = accountKeys.filterIndexed { i, _ -> isWritable(i) }

    /**
     * Example: with header [2,1,1] and 5 keys, index 0 is writable, index 1 is a read-only signer,
     * indices 2 and 3 are writable, and index 4 is read-only.
     */
    fun isWritable(index: Int): Boolean =
        if (index < header[0]) index < header[0] - header[1]
        else index < accountKeys.size - header[2]

    fun serialize(): ByteArray {
        val out = ByteArrayOutputStream()
        // Each header count is written as a single byte.
        out.write(header[0])
        out.write(header[1])
        out.write(header[2])
        out.write(CompactU16.encode(accountKeys.size))
        accountKeys.forEach { out.write(it) }
        out.write(recentBlockhash)
        out.write(CompactU16.encode(instructions.size))
        for (ix in instructions) {
            // Key indexes are written as single bytes, which is why compile caps the list at 256
            // keys.
            out.write(ix.programIdIndex)
            out.write(CompactU16.encode(ix.accountIndexes.size))
            ix.accountIndexes.forEach(out::write)
            out.write(CompactU16.encode(ix.data.size))
            out.write(ix.data)
        }
        return out.toByteArray()
    }

    companion object {
        fun compile(
            feePayer: ByteArray,
            instructions: List<SolanaInstruction>,
            recentBlockhash: ByteArray,
        ): SolanaMessage {
            require(feePayer.size == 32 && recentBlockhash.size == 32)

            class Flags(var signer: Boolean, var writable: Boolean)

            val order = mutableListOf<Key>()
            val flags = HashMap<Key, Flags>()
            fun touch(key: ByteArray, signer: Boolean, writable: Boolean) {
                val k = Key(key)
                // A key is added to order only the first time it appears. Later calls can only
                // widen its flags and never clear them.
                val f = flags.getOrPut(k) { order.add(k); Flags(false, false) }
                f.signer = f.signer || signer
                f.writable = f.writable || writable
            }
            // Touching the fee payer first puts it at index 0, as the first key of the
            // signer-writable group.
            touch(feePayer, signer = true, writable = true)
            for (ix in instructions) {
                for (meta in ix.accounts) touch(meta.pubkey, meta.isSigner, meta.isWritable)
            }
            // Program ids are added as read-only non-signers. If an instruction already listed the
            // program as an account, OR-ing with false leaves that account's flags unchanged.
            for (ix in instructions) touch(ix.programId, signer = false, writable = false)

            // filter keeps the first-seen order within each group.
            fun of(signer: Boolean, writable: Boolean) =
                order.filter { flags.getValue(it).signer == signer && flags.getValue(it).writable == writable }
            val groups = listOf(
                of(true, true), of(true, false), of(false, true), of(false, false),
            )
            val ordered = groups.flatten()
            require(ordered.size <= 256) { "too many accounts" }
            val index = ordered.withIndex().associate { (i, k) -> k to i }
            // The three entries are the total signers, the read-only signers and the read-only
            // non-signers.
            val header = intArrayOf(
                groups[0].size + groups[1].size,
                groups[1].size,
                groups[3].size,
            )
            // getValue cannot fail here, because every key referenced below was touched above.
            val compiled = instructions.map { ix ->
                CompiledInstruction(
                    programIdIndex = index.getValue(Key(ix.programId)),
                    accountIndexes = ix.accounts.map { index.getValue(Key(it.pubkey)) }.toIntArray(),
                    data = ix.data,
                )
            }
            return SolanaMessage(header, ordered.map { it.bytes }, recentBlockhash, compiled)
        }
    }

    /**
     * ByteArray compares by identity, so Key compares contents instead. This makes the same
     * address from two different arrays merge into one entry.
     */
    private class Key(val bytes: ByteArray) {
        override fun equals(other: Any?): Boolean =
            other is Key && bytes.contentEquals(other.bytes)
        override fun hashCode(): Int = bytes.contentHashCode()
    }

}
