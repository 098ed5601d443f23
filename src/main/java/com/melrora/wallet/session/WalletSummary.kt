package com.melrora.wallet.session

import com.melrora.wallet.kit.wallets.WalletInfo

/** Portfolio summary for one wallet. */
data class WalletSummary(
    val wallet: WalletInfo,
    val totals: PortfolioTotals?,
    val hasBalances: Boolean,
)
