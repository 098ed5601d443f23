/*
 * Immutable state for a wallet detail view; wallet is null until one is supplied.
 */
package com.melrora.wallet.ui.wallets

import com.melrora.wallet.kit.wallets.WalletInfo

data class WalletDetailUiState(
    val wallet: WalletInfo? = null,
    val active: Boolean = false,
    val only: Boolean = false,
    val hasSeveral: Boolean = false,
)
