/*
 * Immutable snapshot of the wallet list screen; the defaults give an empty list with adding
 * allowed.
 */
package com.melrora.wallet.ui.wallets

import com.melrora.wallet.kit.wallets.WalletInfo

data class WalletsUiState(
    val wallets: List<WalletInfo> = emptyList(),
    val activeId: String? = null,
    val canAdd: Boolean = true,
    val lastMove: WalletMove? = null,
) {
    /**
     * Computed on each read; false for zero or one wallet, since there is nothing to reorder.
     */
    val canReorder: Boolean get() = wallets.size > 1
}
