package com.melrora.wallet.kit.service

/**
 * How far a transaction's settlement has progressed.
 * [confirmations] is a chain-specific count and is null by default.
 *
 * [Finalizing]: accepted but not yet final; [typicalSeconds] is the chain's typical seconds-to-final.
 */
sealed interface TxFinality {
    /**
     * Null when no count is known; both variants leave it null unless one is passed.
     */
    val confirmations: Long?

    data class Finalizing(val typicalSeconds: Long, override val confirmations: Long? = null) : TxFinality

    data class Final(override val confirmations: Long? = null) : TxFinality
}
