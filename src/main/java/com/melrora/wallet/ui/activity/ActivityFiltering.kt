package com.melrora.wallet.ui.activity

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.service.TxRecord

/** Helpers that turn a chip/picker selection into an [ActivityFilter] and apply it to assets and records. */
object ActivityFiltering {

    /** Builds the picker/chip options from the given assets and records.
     *  Networks are returned in the canonical [Networks.all] order (unknown ones last); assets are
     *  deduped and kept in the order supplied. Networks are drawn from both the assets and the
     *  records, so a network with history but no asset still appears. */
    fun options(assets: List<Asset>, records: List<TxRecord> = emptyList()): ActivityFilterOptions {
        // An id missing from Networks.all gets index -1, which is mapped to order.size so it sorts
        // last. sortedBy is stable, so unknown networks keep their first-seen order.
        val order = Networks.all.map { it.id }
        // Asset networks come before record networks, and distinctBy keeps the first occurrence,
        // so an asset's Network object wins over a record's when ids match.
        val networks = (assets.map { it.network } + records.map { it.asset.network })
            .distinctBy { it.id }
            .sortedBy { order.indexOf(it.id).let { i -> if (i < 0) order.size else i } }
        // Assets are deduped by id only, keeping the first occurrence and the caller's order.
        return ActivityFilterOptions(networks = networks, assets = assets.distinctBy { it.id })
    }

    /** The selection coerced to one whose target still exists in [options]; a stale selection
     *  falls back to [ActivityFilter.All]. */
    fun effective(filter: ActivityFilter, options: ActivityFilterOptions): ActivityFilter =
        when (filter) {
            ActivityFilter.All -> ActivityFilter.All
            is ActivityFilter.ByNetwork -> if (options.network(filter.networkId) != null) filter else ActivityFilter.All
            is ActivityFilter.ByAsset -> if (options.asset(filter.assetId) != null) filter else ActivityFilter.All
        }

    /** Whether [record] belongs to the basket selected by [filter]. A by-network selection matches
     *  on the record's asset network, which by construction also covers its tokens. */
    fun matches(filter: ActivityFilter, record: TxRecord): Boolean =
        when (filter) {
            ActivityFilter.All -> true
            is ActivityFilter.ByNetwork -> record.asset.network.id == filter.networkId
            is ActivityFilter.ByAsset -> record.asset.id == filter.assetId
        }

    /** Restricts [records] to the selected basket. */
    fun apply(records: List<TxRecord>, filter: ActivityFilter): List<TxRecord> =
        if (filter == ActivityFilter.All) records else records.filter { matches(filter, it) }

    /** The assets relevant to [filter]: the full set, one network's assets, or the one selected asset. */
    fun relevantAssets(assets: List<Asset>, filter: ActivityFilter): List<Asset> =
        when (filter) {
            ActivityFilter.All -> assets
            is ActivityFilter.ByNetwork -> assets.filter { it.network.id == filter.networkId }
            is ActivityFilter.ByAsset -> assets.filter { it.id == filter.assetId }
        }

    /** The assets whose history should be loaded for [filter]. A selected native asset is widened
     *  to all assets of its network; a selected token stays on its own; an unknown asset yields none. */
    fun loadAssets(assets: List<Asset>, filter: ActivityFilter): List<Asset> =
        when (filter) {
            is ActivityFilter.ByAsset -> {
                // Only the first asset with a matching id is used.
                val selected = assets.find { it.id == filter.assetId }
                when {
                    // A stale asset id loads nothing here; it does not fall back to all assets.
                    selected == null -> emptyList()
                    // A native selection falls to the branch below, which loads the same set as a
                    // ByNetwork filter for its network.
                    selected.isToken -> listOf(selected)
                    else -> assets.filter { it.network.id == selected.network.id }
                }
            }
            else -> relevantAssets(assets, filter)
        }

    /** Human label for a non-[ActivityFilter.All] selection (network name, or "symbol · network");
     *  null for [ActivityFilter.All] or when the selection no longer resolves against [options]. */
    fun label(filter: ActivityFilter, options: ActivityFilterOptions): String? = when (filter) {
        ActivityFilter.All -> null
        is ActivityFilter.ByNetwork -> options.network(filter.networkId)?.displayName
        is ActivityFilter.ByAsset -> options.asset(filter.assetId)?.let { "${it.symbol} · ${it.network.displayName}" }
    }
}
