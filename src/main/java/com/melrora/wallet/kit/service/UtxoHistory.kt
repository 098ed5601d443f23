package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset

/** One paged slice of an account's history, plus the cursor for the next page. */
suspend fun UtxoBackend.historyPageOf(account: Account, asset: Asset, adapter: UtxoAdapter, after: String?): Pair<List<TxRecord>, String?> =
    historyPage(account.address, asset, adapter.network, after)
