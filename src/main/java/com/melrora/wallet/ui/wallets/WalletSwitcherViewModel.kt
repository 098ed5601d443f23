package com.melrora.wallet.ui.wallets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrora.wallet.kit.security.SettingsStore
import com.melrora.wallet.session.WalletManager
import com.melrora.wallet.session.WalletRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

/**
 * Drives the wallet switcher sheet. [state] shows the live list of wallet
 * summaries together with the active wallet and display settings.
 */
class WalletSwitcherViewModel(
    private val wallets: WalletManager,
    settings: SettingsStore,
    repository: WalletRepository,
) : ViewModel() {

    /** The portfolio inputs that can change a row's computed values. */
    private val activeData = repository.portfolio
        .map { p -> Triple(p.hasData, p.balancesUpdatedAtMillis, p.prices?.fetchedAtMillis) }
        .distinctUntilChanged()

    /**
     * Rebuilt whenever the wallet list, the fiat currency / hide-balances
     * settings, or the portfolio data change. The portfolio value itself is
     * not used; it only triggers recomputing the summaries on the default
     * dispatcher.
     */
    val state: StateFlow<WalletSwitcherUiState> = combine(
        wallets.state,
        settings.settings.map { Pair(it.fiatCurrency, it.hideBalances) }.distinctUntilChanged(),
        activeData,
    ) { s, settings, _ -> Triple(s, settings.first, settings.second) }
        .mapLatest { (s, fiat, hide) ->
            WalletSwitcherUiState(
                wallets.summaries(fiat),
                s.activeId,
                s.canAdd,
                fiat,
                hide,
                false,
            )
        }
        .flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            WalletSwitcherUiState.initial(wallets.state.value),
        )
}
