package com.melrora.wallet.session

import com.melrora.wallet.kit.assets.AssetRegistry
import kotlinx.coroutines.flow.drop

/** Refresh the portfolio when an enabled asset has no balance entry yet; the first emission is skipped. */
internal suspend fun WalletRepository.collectNewAssets(assetRegistry: AssetRegistry) {
    assetRegistry.enabledAssets.drop(1).collect { list ->
        if (accountsState.value == null) return@collect
        // Each emission triggers at most one refresh, however many enabled assets lack a balance
        // entry.
        if (list.any { it.id !in portfolioState.value.balances }) refresh()
    }
}
