package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.net.SolanaAccountInfo
import com.melrora.wallet.kit.solana.SolanaInstruction
import java.math.BigInteger

// This excerpt holds the private nested types of SolanaAdapter: a cached transaction,
// a fee quote and a tier result, plus the constants they rely on.
class SolanaAdapter : ChainAdapter {
    private companion object {
        /**
         * Amounts are in lamports, where 1 SOL is 1_000_000_000 lamports, so 10_000 lamports is
         * 0.00001 SOL.
         */
        val MIN_INCOMING_LAMPORTS: BigInteger = 10_000.toBigInteger()

        /**
         * Holds 32 zero bytes, the length of a Solana blockhash or public key.
         */
        val ZERO_HASH = ByteArray(32)
    }

    private class TierResult(
        val amount: BigInteger,
        val fee: BigInteger,
        val maxSendable: BigInteger,
        val error: WalletError?,
    )

    /**
     * The record is nullable, so a signature can be cached before or without its record.
     */
    private class CachedTx(val signature: String, val record: TxRecord?)

    /**
     * Inputs for a withdrawal, resolved before any signing: balances, the compute limit,
     * priority fee prices, the recipient's account state and its on-curve check.
     * [build] produces the instruction list for the given fee parameters.
     */
    private inner class Quote(
        val url: String,
        val balance: BigInteger,
        val rent0: BigInteger,
        val tokenBalance: BigInteger?,
        val limit: Long,
        val prices: List<Pair<FeeTier, Long>>,
        val tierPrices: Map<FeeTier, Long>,
        val accountCost: BigInteger,
        val recipient: String,
        val recipientInfo: SolanaAccountInfo?,
        val recipientRent: BigInteger?,
        val onCurve: Boolean,
        val build: (Long, Long, BigInteger) -> List<SolanaInstruction>,
        /** Why the withdrawal can't proceed, when it can't. */
        val problem: WalletError?,
    )

}
