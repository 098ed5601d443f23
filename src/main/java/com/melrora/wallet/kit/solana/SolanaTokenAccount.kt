package com.melrora.wallet.kit.solana

import java.math.BigInteger

/**
 * The SPL token account layout (165 bytes).
 */
class SolanaTokenAccount(
    val mint: String,
    val owner: String,
    val amount: BigInteger,
    /** 1 = initialised, 2 = frozen. */
    val state: Int,
) {
    /**
     * Any state other than 1 or 2, including 0, is neither initialised nor frozen.
     */
    val isInitialized: Boolean get() = state == 1
    val isFrozen: Boolean get() = state == 2

    override fun toString(): String = "SolanaTokenAccount(state=$state)"

    companion object {
        /** Fixed offsets: mint [0..32), owner [32..64), amount u64 LE [64..72), state [108]. */
        fun parse(data: ByteArray): SolanaTokenAccount? {
            // Longer data is accepted and bytes past the fixed fields are ignored.
            if (data.size < SolanaMints.TOKEN_ACCOUNT_LENGTH) return null
            // mint and owner are encoded from the raw 32-byte keys.
            val mint = SolanaAddress.encode(data.copyOfRange(0, 32))
            val owner = SolanaAddress.encode(data.copyOfRange(32, 64))
            var amount = BigInteger.ZERO
            // Reads bytes 71 down to 64 as unsigned little-endian: byte 64 = 1, rest 0 gives 1;
            // all 0xFF gives 2^64 − 1.
            for (i in 71 downTo 64) {
                amount = amount.shiftLeft(8).or(BigInteger.valueOf((data[i].toInt() and 0xff).toLong()))
            }
            val state = data[108].toInt() and 0xff
            return SolanaTokenAccount(mint, owner, amount, state)
        }
    }
}
