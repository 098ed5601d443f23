package com.melrora.wallet.ui.receive

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.melrora.wallet.AppContainer
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.service.AccountState
import com.melrora.wallet.session.walletResult

internal suspend fun ProduceStateScope<AccountState?>.loadAccountState(
    asset: Asset,
    accountsDelegate: State<WalletAccounts?>,
    container: AppContainer,
) {
    // If accounts are not loaded, nothing is looked up and the state keeps its current value.
    val accounts = accountsDelegate.value ?: return
    // Other network families skip the lookup entirely.
    if (asset.network.family in ACCOUNT_NOTE_FAMILIES) {
        // A failed lookup clears the state instead of propagating the error
        value = walletResult {
            container.walletService.accountState(asset.network, accounts)
        }.getOrNull()
    }
}
