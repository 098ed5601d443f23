package com.melrora.wallet.ui.wallets

import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.wallets.WalletsState
import com.melrora.wallet.session.WalletSummary

/** The switcher sheet's contents. */
data class WalletSwitcherUiState(
    /** The wallet rows. */
    val rows: List<WalletSummary> = emptyList(),
    /** The active wallet's id, if any. */
    val activeId: String? = null,
    /** Whether another wallet can be added. */
    val canAdd: Boolean = true,
    /** The currency the balances are shown in. */
    val fiat: FiatCurrency = FiatCurrency.DEFAULT,
    /** Whether the balances are hidden. */
    val hidden: Boolean = false,
    /** Whether the balances are still being read. */
    val loadingTotals: Boolean = true,
) {
    /**
     * Only rows, activeId and canAdd come from the wallets; fiat, hidden and loadingTotals keep
     * their defaults, so loadingTotals starts true until balances are read.
     */
    companion object {
        /**
         * The state before balances arrive: one row per wallet, with no
         * balance against any of them yet.
         *
         * @param wallets the wallets to list.
         */
        fun initial(wallets: WalletsState) = WalletSwitcherUiState(
            rows = wallets.wallets.map { WalletSummary(it, null, false) },
            activeId = wallets.activeId,
            canAdd = wallets.canAdd,
        )
    }
}
