/*
 * Backs a screen for choosing which assets are enabled, how they are ordered, and which detected
 * tokens are hidden. The state flow combines the registry selection, portfolio balances, search
 * query, network filter and a drag mirror, and any change rebuilds the whole UI state through
 * build. Writes go to the registry inside coroutines, and their results come back through
 * registry.selection rather than being set here. Dragging reorders a local copy in dragOrder step
 * by step, and endDrag persists it with a single move and then clears it.
 */
package com.melrora.wallet.ui.assets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.assets.AssetRegistry
import com.melrora.wallet.kit.assets.AssetSelection
import com.melrora.wallet.kit.assets.DetectedTokenEntry
import com.melrora.wallet.kit.assets.ImpostorSymbols
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.ton.TonAddress
import com.melrora.wallet.session.PortfolioState
import com.melrora.wallet.session.WalletRepository
import java.math.BigInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ManageAssetsViewModel(
    private val registry: AssetRegistry,
    private val repository: WalletRepository,
) : ViewModel() {

    private val query = MutableStateFlow("")
    private val filter = MutableStateFlow<String?>(null)
    /** Non-null only while a row is being dragged. */
    private val dragOrder = MutableStateFlow<List<String>?>(null)

    /**
     * The upstream flows stay collected for 5 seconds after the last subscriber leaves. Until
     * combine first emits, collectors see a default ManageAssetsUiState.
     */
    val state: StateFlow<ManageAssetsUiState> = combine(
        registry.selection,
        repository.portfolio,
        query,
        filter,
        dragOrder,
    ) { selection, portfolio, q, f, drag -> build(selection, portfolio, q, f, drag) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ManageAssetsUiState())

    fun setQuery(value: String) { query.value = value }
    fun setNetworkFilter(networkId: String?) { filter.value = networkId }

    /** Enable or disable [asset]. */
    fun setEnabled(asset: Asset, enabled: Boolean) {
        viewModelScope.launch { registry.setEnabled(asset.id, enabled) }
    }

    fun setHideZeroBalances(value: Boolean) {
        viewModelScope.launch { registry.setHideZeroBalances(value) }
    }

    /** Move an enabled row by [delta] places in the display order. */
    fun moveBy(asset: Asset, delta: Int) {
        val order = registry.selection.value.enabled
        val from = order.indexOf(asset.id)
        // The check returns early for an unknown id, which includes every id when the enabled list
        // is empty. For an empty list, coerceIn(0, -1) would throw because its maximum would be
        // below its minimum.
        if (from < 0) return
        // The target is clamped, not rejected. For example, with 4 enabled assets, moving index 3
        // by +2 gives 3.
        val to = (from + delta).coerceIn(0, order.size - 1)
        viewModelScope.launch { registry.move(asset.id, to) }
    }

    // --- drag-to-reorder over the *enabled* (display) order ----------------

    fun dragStep(assetId: String, delta: Int): Boolean {
        // Each step builds on the mirror once one exists, and on the persisted enabled order
        // otherwise. For example, dragging c by -1 in [a, b, c] removes index 2 to give [a, b],
        // then inserts at 1 to give [a, c, b].
        val current = dragOrder.value ?: registry.selection.value.enabled
        val order = current.toMutableList()
        val from = order.indexOf(assetId)
        val to = from + delta
        // An out-of-range step returns false and leaves the mirror untouched, so the caller can
        // tell that the row hit an end.
        if (from < 0 || to < 0 || to >= order.size) return false
        order.removeAt(from)
        order.add(to, assetId)
        dragOrder.value = order
        return true
    }

    /** Persist the dragged position, then release the mirror. */
    fun endDrag(assetId: String) {
        val list = dragOrder.value ?: return
        // The index is taken from the mirror before launching. The mirror is cleared only after
        // move returns, in the same coroutine, so the dragged order stays on screen until then.
        val index = list.indexOf(assetId)
        viewModelScope.launch {
            if (index >= 0) registry.move(assetId, index)
            dragOrder.value = null
        }
    }

    fun hideDetected(entry: DetectedTokenEntry) {
        viewModelScope.launch { registry.hideDetected(entry.key) }
    }

    fun unhideDetected(entry: DetectedTokenEntry) {
        viewModelScope.launch { registry.unhideDetected(entry.key) }
    }

    fun refresh() = repository.refreshByUser()

    // ---- build ------------------------------------------------------------

    private fun build(
        selection: AssetSelection,
        portfolio: PortfolioState,
        q: String,
        f: String?,
        drag: List<String>?,
    ): ManageAssetsUiState {
        val balances = portfolio.balances
        // Only the enabled section follows the drag mirror. Membership in enabledIds below always
        // comes from the persisted selection.
        val order = drag ?: selection.enabled // mirror while dragging, else truth
        val enabledIds = selection.enabled.toSet()
        // customAssets is read as a snapshot and is not one of the combined flows. A change to it
        // shows up only when some combined input next changes.
        val custom = registry.customAssets.value

        val enabledRows = order
            .mapNotNull { registry.byId(it) }
            .filter { matchesNetwork(it, f) && matches(it, q) }
            .map { row(it, enabledIds, balances) }

        // Each network lists its native asset first, then its tokens, leaving out enabled ones. A
        // network with no remaining rows after filtering is omitted entirely.
        val availableGroups = Networks.all.mapNotNull { network ->
            val rows = (listOf(Assets.nativeOf(network)) + Assets.tokensOn(network))
                .filter { it.id !in enabledIds && matchesNetwork(it, f) && matches(it, q) }
                .map { row(it, enabledIds, balances) }
            if (rows.isEmpty()) null else NetworkGroup(network, rows)
        }

        val customRows = custom
            .filter { it.id !in enabledIds && matchesNetwork(it, f) && matches(it, q) }
            .map { row(it, enabledIds, balances) }

        val hidden = selection.hiddenDetected.toSet()
        // Detected entries split into visible and hidden by key, and both lists apply the same
        // query and filter.
        val detected = selection.detected.filter { it.key !in hidden && detectedVisible(it, q, f) }
        val detectedHidden = selection.detected.filter { it.key in hidden && detectedVisible(it, q, f) }

        return ManageAssetsUiState(
            query = q,
            networkFilter = f,
            enabled = enabledRows,
            available = availableGroups,
            custom = customRows,
            hasCustomTokens = custom.isNotEmpty(),
            detected = detected,
            hiddenDetected = detectedHidden,
            hideZeroBalances = selection.hideZeroBalances,
            canReorder = q.isBlank() && f == null,
        )
    }

    private fun row(asset: Asset, enabledIds: Set<String>, balances: Map<String, BigInteger>) =
        ManageRow(asset, asset.id in enabledIds, balances[asset.id])

    private fun matchesNetwork(asset: Asset, f: String?) = f == null || asset.network.id == f

    /** Detected tokens match on network filter and a contract prefix only. */
    private fun detectedVisible(entry: DetectedTokenEntry, q: String, f: String?): Boolean {
        if (f != null && entry.networkId != f) return false
        if (q.isBlank()) return true
        // The match is case-insensitive only for EVM. When entry.network is null the family check
        // is false, so the comparison is case-exact.
        return entry.contract.startsWith(q.trim(), ignoreCase = entry.network?.family == ChainFamily.EVM)
    }

    companion object {

        fun matches(asset: Asset, query: String): Boolean {
            // Checks run from cheapest to most costly and return on the first hit. A blank query
            // matches every asset.
            val q = query.trim()
            if (q.isEmpty()) return true
            val normalizedQuery = ImpostorSymbols.normalize(q)
            val contract = asset.contract
            if (asset.symbol.contains(q, ignoreCase = true)) return true
            // Lookalike characters are folded on both sides, so impostor symbols match too.
            if (normalizedQuery.isNotEmpty() &&
                ImpostorSymbols.normalize(asset.symbol).contains(normalizedQuery)
            ) return true
            if (asset.name.contains(q, ignoreCase = true)) return true
            if (asset.aliases.any { it.contains(q, ignoreCase = true) }) return true
            if (asset.network.displayName.contains(q, ignoreCase = true)) return true
            if (asset.network.shortName.contains(q, ignoreCase = true)) return true
            // EVM: compare hex case-insensitively; other families are case-exact.
            if (contract != null && q.length >= 3 &&
                contract.startsWith(q, ignoreCase = asset.network.family == ChainFamily.EVM)
            ) return true
            // TON addresses have several spellings; compare the parsed addresses.
            if (contract != null && asset.network.family == ChainFamily.TON) {
                // A query that does not parse as a TON address yields null and never matches here,
                // even if the contract itself fails to parse.
                val wanted = TonAddress.parseOrNull(q)
                if (wanted != null && wanted == TonAddress.parseOrNull(contract)) return true
            }
            return false
        }

    }
}
