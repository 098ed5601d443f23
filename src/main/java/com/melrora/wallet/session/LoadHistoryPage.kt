package com.melrora.wallet.session

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.service.HistoryPage

/** Loads the first page of [asset]'s history. */
suspend fun loadHistoryPage(
    repository: WalletRepository,
    asset: Asset,
    accounts: WalletAccounts,
): HistoryPage = repository.service.historyPage(asset, accounts)
