/*
 * Holds per-chain account state as a sealed set of variants, so a `when` over AccountState can
 * check None, Solana, Ton and Xrp exhaustively.
 */
package com.melrora.wallet.kit.service

import java.math.BigInteger

/** Chain-specific account state. */
sealed interface AccountState {
    /**
     * A single shared instance that carries no balance or flags.
     */
    data object None : AccountState

    data class Solana(
        val balance: BigInteger,
        val rentExemptMinimum: BigInteger,
        val regularWalletAccount: Boolean,
        val frozenTokens: Set<String> = emptySet(),
    ) : AccountState

    data class Ton(
        val balance: BigInteger,
        val deployed: Boolean,
        val frozen: Boolean,
    ) : AccountState

    /**
     * Stores available as its own field next to balance and reserve, and nothing here computes one
     * from the others.
     */
    data class Xrp(
        val activated: Boolean,
        val balance: BigInteger,
        val reserve: BigInteger,
        val baseReserve: BigInteger,
        val available: BigInteger,
        val masterKeyDisabled: Boolean,
    ) : AccountState
}
