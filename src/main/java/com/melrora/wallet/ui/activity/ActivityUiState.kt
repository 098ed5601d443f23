/*
 * Builds the activity screen's state from each asset's history, the chosen filter and the address
 * book. `from` merges the records of every asset, works out the filter options and the filter in
 * effect, and then narrows to the assets that filter covers to set the loading, error and paging
 * flags. Sections and names come from the merged records after filtering. `savedNames` maps record
 * ids to address-book names.
 */
package com.melrora.wallet.ui.activity

import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.kit.addressbook.AddressBookRules
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.service.TxDirection
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.WalletError
import com.melrora.wallet.session.HistoryState
import java.time.ZoneId

data class ActivityUiState(
    val sections: List<ActivitySection> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: WalletError? = null,
    val failedNetworks: List<Network> = emptyList(),
    val historyUnavailableNetworks: List<Network> = emptyList(),
    val names: Map<String, String> = emptyMap(),
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val loadMoreFailed: Boolean = false,
    val filter: ActivityFilter = ActivityFilter.All,
    val filterOptions: ActivityFilterOptions = ActivityFilterOptions(),
) {
    /**
     * Worked out on each read from the current filter and options.
     */
    val filterLabel: String? get() = ActivityFiltering.label(filter, filterOptions)

    val recordCount: Int get() = sections.sumOf { it.records.size }

    companion object {
        fun from(
            assets: List<Asset>,
            history: Map<String, HistoryState>,
            zone: ZoneId,
            book: List<AddressBookEntry> = emptyList(),
            dismissedHistoryNotices: Set<String> = emptySet(),
            filter: ActivityFilter = ActivityFilter.All,
        ): ActivityUiState {
            // Merges across all assets, not only the filtered ones, so the filter options come
            // from every loaded record; an asset with no history entry or no records adds nothing.
            val merged = ActivityGrouping.merge(assets.mapNotNull { history[it.id]?.records })
            val options = ActivityFiltering.options(assets, merged)
            val activeFilter = ActivityFiltering.effective(filter, options)
            val visibleAssets = ActivityFiltering.relevantAssets(assets, activeFilter)
            // An asset with no history entry yet counts as loading, so a first render shows
            // loading instead of an empty list.
            val states = visibleAssets.map { direct -> history[direct.id] ?: HistoryState(loading = true) }
            val records = states.mapNotNull { it.records }
            val filteredRecords = ActivityFiltering.apply(merged, activeFilter)
            // The index lookup relies on `states` being built from `visibleAssets` in the same
            // order.
            val failedNames = visibleAssets.filterIndexed { index, _ ->
                states[index].error != null && states[index].records == null
            }
            // Only histories that can still page further count for the load-more state.
            val more = states.filter { it.hasMore }
            // `loading` holds only while no visible records exist, but `refreshing` holds whenever
            // any history is loading. `error` is the first error in asset order once nothing is
            // loading and nothing loaded. With records shown, failed assets go to `failedNetworks`
            // instead; for example, one loaded asset plus one failed asset gives a null error and
            // the failed one's network.
            return ActivityUiState(
                sections = ActivityGrouping.sections(filteredRecords, zone),
                loading = records.isEmpty() && states.any { it.loading },
                refreshing = states.any { it.loading },
                error = if (records.isEmpty() && states.none { it.loading }) states.firstNotNullOfOrNull { it.error } else null,
                failedNetworks = if (records.isEmpty()) emptyList() else failedNames.map { it.network }.distinct(),
                historyUnavailableNetworks = visibleAssets.map { it.network }
                    .distinctBy { it.id }
                    .filterNot { it.hasHistory || it.id in dismissedHistoryNotices },
                names = savedNames(filteredRecords, book),
                hasMore = more.isNotEmpty(),
                loadingMore = more.any { it.loadingMore },
                loadMoreFailed = more.isNotEmpty() && more.none { it.loadingMore } &&
                    more.any { it.loadMoreError != null },
                filter = activeFilter,
                filterOptions = options,
            )
        }

        /**
         * An empty address book returns an empty map before any record is checked; records with no
         * matching entry are left out.
         */
        fun savedNames(records: List<TxRecord>, book: List<AddressBookEntry>): Map<String, String> =
            if (book.isEmpty()) emptyMap()
            else records.mapNotNull { record ->
                val counterparty = record.counterparty ?: return@mapNotNull null
                // Self-transfers never get a counterparty name.
                if (record.direction == TxDirection.SELF) return@mapNotNull null
                // For outgoing records the destination tag falls back to the comment; other
                // directions match without a tag.
                val destinationTag = if (record.direction == TxDirection.OUT) {
                    record.destinationTag?.toString() ?: record.comment
                } else {
                    null
                }
                val entry = AddressBookRules.match(record.asset.network, counterparty, book, destinationTag)
                entry?.let { record.id to it.name }
            }.toMap()
    }
}
