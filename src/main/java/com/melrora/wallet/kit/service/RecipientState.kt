/*
 * Describes what is known about a recipient on each supported chain as a closed set of cases, so
 * an exhaustive `when` over it must handle None, Solana, Ton and Xrp.
 */
package com.melrora.wallet.kit.service

import java.math.BigInteger

/** Per-chain state of a recipient. */
sealed interface RecipientState {
    /**
     * Singleton case with no chain-specific fields.
     */
    data object None : RecipientState

    data class Solana(
        val exists: Boolean,
        val onCurve: Boolean,
        val tokenAccount: Boolean,
        val program: Boolean,
        val minimumAmount: BigInteger?,
    ) : RecipientState

    data class Ton(
        val active: Boolean,
        val frozen: Boolean,
        val bounce: Boolean,
    ) : RecipientState

    data class Xrp(
        val classicAddress: String,
        val activated: Boolean,
        val minimumAmount: BigInteger?,
        val requiresDestinationTag: Boolean,
        val depositAuthorized: Boolean,
        val disallowsXrp: Boolean,
        val isXAddress: Boolean,
        val xAddressTag: Long?,
    ) : RecipientState
}
