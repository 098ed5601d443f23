package com.melrora.wallet.kit.tron

import java.math.BigInteger

/**
 * A TRON value transfer described in user terms.
 */
sealed interface TronIntent {
    /**
     * Both transfer kinds carry the owner, so callers can read it without matching on the subtype.
     */
    val owner: String

    /** Native TRX transfer. */
    data class TrxTransfer(
        override val owner: String,
        val to: String,
        val amount: BigInteger,
    ) : TronIntent

    /** A TRC-20 token transfer. */
    data class Trc20Transfer(
        override val owner: String,
        val contract: String,
        val to: String,
        val amount: BigInteger,
        val feeLimit: BigInteger,
    ) : TronIntent
}
