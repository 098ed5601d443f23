package com.melrora.wallet.ui.asset

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.addressbook.AddressBook
import com.melrora.wallet.kit.assets.AssetRegistry
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.security.SettingsStore
import com.melrora.wallet.kit.service.AccountState
import com.melrora.wallet.kit.service.WalletService
import com.melrora.wallet.session.HistoryState
import com.melrora.wallet.session.Holdings
import com.melrora.wallet.session.WalletRepository
import com.melrora.wallet.session.walletResult
import com.melrora.wallet.ui.activity.ActivityUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AssetDetailViewModel(
    val asset: Asset,
    private val repository: WalletRepository,
    private val service: WalletService,
    private val settingsStore: SettingsStore,
    private val registry: AssetRegistry? = null,
    private val addressBook: AddressBook? = null,
) : ViewModel() {

    private val chart = MutableStateFlow<ChartState>(ChartState.Loading)

    /** Account state for chains in ACCOUNT_FAMILIES; null until loaded. */
    private val account = MutableStateFlow<AccountState?>(null)
    private var accountJob: Job? = null
    private var chartJob: Job? = null

    /**
     * WhileSubscribed(5_000) keeps the upstream alive 5 s after the last collector leaves, so a
     * brief resubscription keeps the latest state.
     */
    val state: StateFlow<AssetDetailUiState> = combine(
        combine(repository.portfolio, repository.history, repository.accounts, ::Triple),
        settingsStore.settings,
        combine(chart, account, repository.solanaPathPending, ::Triple),
        repository.enabledAssets,
        // An absent book just means no labels.
        addressBook?.entries ?: flowOf(emptyList()),
    ) { (portfolio, history, accounts), settings, charted, enabled, book ->
        val holding = Holdings.build(listOf(asset), portfolio, settings.fiatCurrency).first()
        // Prices count as loaded only when the table is for the selected fiat and not empty, so a
        // currency switch in flight never flags the price as missing.
        val pricesLoaded = portfolio.prices?.fiat == settings.fiatCurrency &&
            !portfolio.prices.isEmpty
        AssetDetailUiState(
            asset = asset,
            holding = holding,
            fiat = settings.fiatCurrency,
            hidden = settings.hideBalances,
            address = accounts?.forAsset(asset)?.address,
            history = history[asset.id] ?: HistoryState(loading = true),
            refreshing = portfolio.refreshing || history[asset.id]?.loading == true,
            enabled = enabled.any { it.id == asset.id },
            noMarketPrice = pricesLoaded && holding.price == null,
            chart = charted.first,
            accountState = charted.second,
            solanaPathPending = charted.third && asset.network.family == ChainFamily.SOLANA,
            frozenBalance = asset.id in portfolio.frozen,
            names = ActivityUiState.savedNames(history[asset.id]?.records ?: emptyList(), book),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AssetDetailUiState(asset))

    init {
        // History is only loaded once the accounts have been derived.
        viewModelScope.launch {
            val accounts = repository.accounts.filterNotNull().first()
            repository.loadHistory(listOf(asset))
        }
        // Resolve labels once. Guarded: a storage failure must never cancel
        // this scope.
        addressBook?.let { book ->
            viewModelScope.launch { walletResult { book.load() } }
        }
        // Reload the account state whenever the accounts or the Solana
        // derivation-pending flag change.
        viewModelScope.launch {
            combine(repository.accounts.filterNotNull(), repository.solanaPathPending, ::Pair)
                .collect { loadAccountState() }
        }

        viewModelScope.launch {
            // Only fiat changes refetch the chart; the first emission loads the initial one.
            settingsStore.settings.map { it.fiatCurrency }.distinctUntilChanged()
                .collect(::loadChart)
        }
    }

    /** Adds this asset to, or removes it from, the wallet's enabled assets. */
    fun setEnabled(enabled: Boolean) {
        // Without a registry this is a no-op.
        val registry = registry ?: return
        viewModelScope.launch { registry.setEnabled(asset.id, enabled) }
    }

    /** Removes this asset as a custom token. */
    suspend fun remove() {
        registry?.removeCustomToken(asset.id)
    }

    private fun loadAccountState() {
        // Families outside ACCOUNT_FAMILIES never load, so accountState stays null.
        if (asset.network.family !in ACCOUNT_FAMILIES) return
        // If accounts are not derived yet this returns; the collector in init calls again once
        // they are.
        val accounts = repository.accounts.value ?: return
        // A Solana account is still changing while its derivation path is pending.
        if (
            asset.network.family == ChainFamily.SOLANA &&
            repository.solanaPathPending.value
        ) return
        // Only the latest request may write the account state; a failed one keeps the last loaded
        // value.
        accountJob?.cancel()
        accountJob = viewModelScope.launch {
            walletResult { service.accountState(asset.network, accounts) }
                .onSuccess { account.value = it }
        }
    }

    /** Screen refresh: account state, portfolio, forced history reload, then chart. */
    fun refresh() {
        loadAccountState()
        repository.refresh()
        repository.loadHistory(listOf(asset), force = true)
        // Uses the fiat selected at the time of the refresh.
        viewModelScope.launch { loadChart(settingsStore.settings.first().fiatCurrency) }
    }

    fun retryHistory() {
        repository.loadHistory(listOf(asset), force = true)
    }

    /** Next page of this asset's history. */
    fun loadMoreHistory() {
        repository.loadMoreHistory(listOf(asset))
    }

    private fun loadChart(fiat: FiatCurrency) {
        // Cancelling the previous request stops a slower reply for an earlier currency from
        // overwriting the newer chart.
        chartJob?.cancel()
        // Keep an already-drawn graph; otherwise show the loading state.
        if (chart.value !is ChartState.Loaded) chart.value = ChartState.Loading
        chartJob = viewModelScope.launch {
            val next = walletResult { service.priceChart(asset, fiat) }
                .map { points ->
                    // One point can't draw a line; treat it like no graph.
                    if (points.size >= 2) ChartState.Loaded(points) else ChartState.Unavailable
                }
                .getOrDefault(ChartState.Unavailable)
            chart.value = next
        }
    }

    private companion object {
        /** Families whose account state the screen surfaces. */
        val ACCOUNT_FAMILIES = setOf(ChainFamily.XRP, ChainFamily.SOLANA, ChainFamily.TON)
    }
}
