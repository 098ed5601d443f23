package com.melrora.wallet.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.data.Connectivity
import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.assets.AssetRegistry
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.security.SettingsStore
import com.melrora.wallet.session.WalletRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Builds the home screen state from repository, settings, connectivity and asset flows. Upstream
 * collection stops five seconds after the last subscriber leaves, and HomeUiState() is shown until
 * every source has emitted.
 */
class HomeViewModel(
    private val repository: WalletRepository,
    private val settingsStore: SettingsStore,
    connectivity: Connectivity,
    /**
     * The asset universe and the user's show/hide toggles. When absent, the
     * repository's enabled assets are shown instead.
     */
    registry: AssetRegistry? = null,
    private val clock: Clock = Clock.system,
) : ViewModel() {

    // Pairs the asset list with the "hide zero balances" toggle; without a registry
    // zero balances are never hidden.
    private val assetList: Flow<Pair<List<Asset>, Boolean>> = if (registry != null) {
        // Re-emits when either the enabled assets or the hide-zero selection changes.
        combine(registry.enabledAssets, registry.selection) { assets, selection ->
            assets to selection.hideZeroBalances
        }
    } else {
        // Hide-zero is always false on this path.
        repository.enabledAssets.map { it to false }
    }

    // UI-tick: emits the current time once a minute so time-dependent parts of the
    // state are recomputed between other emissions.
    private val minutes: Flow<Long> = flow {
        // Emits before the first delay so the outer combine, which waits for every source, is not
        // held back a minute. The loop ends only when collection is cancelled.
        while (true) {
            emit(clock.nowMillis())
            delay(60_000)
        }
    }

    /**
     * The single derivation source. Recombined when portfolio, settings, connectivity,
     * assets or detection change, or on a minute-clock tick.
     */
    val state: StateFlow<HomeUiState> = combine(
        repository.portfolio,
        settingsStore.settings,
        combine(connectivity.online, minutes) { online, _ -> online },
        assetList,
        repository.detection,
    ) { portfolio, settings, online, (assets, hideZero), detection ->
        HomeUiState.from(
            assets,
            portfolio,
            settings,
            online,
            hideZero,
            detection,
            clock.nowMillis(),
        )
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HomeUiState())

    /**
     * Pull-to-refresh: a refresh requested by the user.
     */
    fun refresh() {
        repository.refreshByUser()
    }

    /**
     * The detection notice has been shown to the user.
     */
    fun onDetectionNoticeShown() {
        repository.onDetectionNoticeShown()
    }

    /**
     * App re-entered the foreground: refresh if the data is older than a minute.
     */
    fun onResume() {
        repository.refreshIfStale(60_000L)
    }

    fun toggleHidden() {
        viewModelScope.launch {
            // Each call flips the stored hideBalances value, so calling twice restores it.
            settingsStore.update { it.copy(hideBalances = !it.hideBalances) }
        }
    }
}
