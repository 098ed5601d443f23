package com.melrora.wallet.session

import com.melrora.wallet.kit.service.AssetBalance
import kotlinx.coroutines.flow.update

/** Merges a freshly-loaded [balances] into the published portfolio, unless the session moved on. */
fun applyBalances(repository: WalletRepository, wallet: String, balances: List<AssetBalance>) {
    // Balances loaded for a wallet the session has already left are dropped, not merged.
    if (!repository.isCurrent(wallet)) return
    repository.portfolioState.update { old ->
        repository.merged(old, balances, repository.clock.nowMillis())
    }
}
