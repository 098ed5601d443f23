/*
 * Builds SolanaInstruction values for SolanaMessage.compile. Each one has a fixed or caller-given
 * program, an ordered account list with signer and writable flags, and a little-endian data
 * payload. Each payload is a leading discriminator followed by fields encoded with u64, le32 or a
 * single byte. The System transfer writes its index as four bytes with le32, while the
 * ComputeBudget builders use one byte. Range checks use require, so a bad value throws
 * IllegalArgumentException before any instruction is built. The position of each account in a list
 * is the position the program receives it in, so reordering a list changes its meaning.
 */
package com.melrora.wallet.kit.solana

import java.math.BigInteger

/** Builders for the native-transfer, fee and SPL instructions. */
internal object SolanaInstructions {
    /** System `Transfer` (instruction index 2, u32 LE; u64 lamports LE). */
    fun systemTransfer(from: ByteArray, to: ByteArray, lamports: BigInteger): SolanaInstruction =
        SolanaInstruction(
            programId = "11111111111111111111111111111111",
            accounts = listOf(
                AccountMeta(from, isSigner = true, isWritable = true),
                AccountMeta(to, isSigner = false, isWritable = true),
            ),
            data = le32(2) + u64(lamports),
        )

    /** ComputeBudget `SetComputeUnitPrice` (index 3; u64 LE micro-lamports). */
    fun setComputeUnitPrice(microLamports: Long): SolanaInstruction =
        SolanaInstruction(
            programId = "ComputeBudget111111111111111111111111111111",
            accounts = emptyList(),
            data = byteArrayOf(3) + u64(BigInteger.valueOf(microLamports)),
        )

    /** ComputeBudget `SetComputeUnitLimit` (index 2; u32 LE units). */
    fun setComputeUnitLimit(units: Long): SolanaInstruction {
        // The upper bound is the largest u32. This matters because le32 keeps only the low four
        // bytes, so a value such as 0x1_0000_0005 would otherwise be encoded as 5 without any
        // error.
        require(units in 0..0xFFFF_FFFFL)
        return SolanaInstruction(
            programId = "ComputeBudget111111111111111111111111111111",
            accounts = emptyList(),
            data = byteArrayOf(2) + le32(units),
        )
    }

    /**
     * ATA `CreateIdempotent` (discriminator 1). The caller derives
     * [associatedAccount] and passes the mint's owning token [tokenProgram];
     * the system program address is fixed and never caller-chosen.
     */
    fun createAssociatedTokenAccountIdempotent(
        payer: ByteArray,
        associatedAccount: ByteArray,
        owner: ByteArray,
        mint: ByteArray,
        tokenProgram: ByteArray,
    ): SolanaInstruction =
        SolanaInstruction(
            programId = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL",
            accounts = listOf(
                AccountMeta(payer, isSigner = true, isWritable = true),
                AccountMeta(associatedAccount, isSigner = false, isWritable = true),
                AccountMeta(owner, isSigner = false, isWritable = false),
                AccountMeta(mint, isSigner = false, isWritable = false),
                AccountMeta("11111111111111111111111111111111", false, false),
                AccountMeta(tokenProgram, false, false),
            ),
            data = byteArrayOf(1),
        )

    /**
     * SPL Token `TransferChecked` (instruction 12;
     * `[12, amount u64 LE, decimals u8]`).
     */
    fun transferChecked(
        source: ByteArray,
        mint: ByteArray,
        destination: ByteArray,
        owner: ByteArray,
        amount: BigInteger,
        decimals: Int,
        tokenProgram: ByteArray,
    ): SolanaInstruction {
        // The value is written as one byte with toByte. This range keeps that byte equal to the
        // value: 6 becomes 0x06, while 300 would wrap to 44.
        require(decimals in 0..0xFF)
        return SolanaInstruction(
            programId = tokenProgram,
            accounts = listOf(
                AccountMeta(source, false, true),
                AccountMeta(mint, false, false),
                AccountMeta(destination, false, true),
                AccountMeta(owner, isSigner = true, isWritable = false),
            ),
            data = byteArrayOf(12) + u64(amount) + byteArrayOf(decimals.toByte()),
        )
    }

    /**
     * Writes the least significant byte first. For example, 1,000 becomes E8 03 00 00 00 00 00 00.
     */
    fun u64(value: BigInteger): ByteArray {
        // Checking the range first means the loop below can assume a non-negative value that fits
        // in eight bytes, so no high bits are dropped.
        require(value.signum() >= 0 && value <= U64_MAX) { "u64 out of range" }
        val out = ByteArray(8)
        var v = value
        for (i in 0 until 8) {
            // toByte keeps only the low 8 bits of the current value, and the shift moves the next
            // byte into place.
            out[i] = v.toByte()
            v = v shr 8
        }
        return out
    }

    /**
     * le32 does no range check. Only setComputeUnitLimit validates its argument, and
     * systemTransfer passes the constant 2.
     */
    private fun le32(value: Long): ByteArray = byteArrayOf(
        value.toByte(),
        (value ushr 8).toByte(),
        (value ushr 16).toByte(),
        (value ushr 24).toByte(),
    )

    /**
     * This is 2^64 − 1, the largest value u64 accepts.
     */
    private val U64_MAX: BigInteger = BigInteger.ONE.shiftLeft(64) - BigInteger.ONE
}
