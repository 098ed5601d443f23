package com.melrora.wallet.session

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.service.HistoryCursor
import com.melrora.wallet.kit.service.HistoryPage

/** Loads the history page at [cursor]. */
suspend fun loadMoreHistoryPage(
    repository: WalletRepository,
    asset: Asset,
    accounts: WalletAccounts,
    cursor: HistoryCursor,
): HistoryPage = repository.service.historyPage(asset, accounts, cursor)
