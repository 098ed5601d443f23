package com.melrora.wallet.ui.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.addressbook.AddressBook
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.session.WalletRepository
import com.melrora.wallet.session.walletResult
import com.melrora.wallet.ui.common.NoticePreferences
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal class ActivityViewModel(
    private val repository: WalletRepository,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    /** Optional address book; its entries feed the state. */
    private val addressBook: AddressBook? = null,
    private val notices: NoticePreferences? = null,
) : ViewModel() {
    private val filterState = MutableStateFlow<ActivityFilter>(ActivityFilter.All)

    // combine emits only after every source has emitted once, so a missing address book or notice
    // store is replaced by a single-value flow; until then the state is ActivityUiState(), and
    // upstream stays collected for 5 seconds after the last subscriber leaves.
    val state: StateFlow<ActivityUiState> = combine(
        repository.history,
        repository.enabledAssets,
        addressBook?.entries ?: flowOf(emptyList()),
        notices?.dismissedHistoryNotices ?: flowOf(emptySet<String>()),
        filterState,
    ) { history, assets, entries, dismissedNotices, filter ->
        ActivityUiState.from(assets, history, zone(), entries, dismissedNotices, filter)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(stopTimeoutMillis = 5_000),
        ActivityUiState(),
    )

    init {
        // Await a restored session first, then load history for the repository's assets, and for
        // assets enabled later (detected tokens), which would otherwise count as loading forever.
        viewModelScope.launch {
            // Suspends until accounts first becomes non-null; later changes do not reload here.
            repository.accounts.filterNotNull().first()
            repository.enabledAssets.collect { repository.loadHistory(it) }
        }
        // Address labels: load the book once; the state flow then re-renders rows as labels appear.
        addressBook?.let { book ->
            viewModelScope.launch { walletResult { book.load() } }
        }
        // A different wallet must not inherit the previous one's asset filter.
        // The first wallet id is not a switch, so it is skipped.
        viewModelScope.launch {
            repository.walletId.filterNotNull().distinctUntilChanged().drop(1).collect {
                filterState.value = ActivityFilter.All
            }
        }
    }

    /** Switch the asset filter and reload only the chains it covers. */
    fun setFilter(filter: ActivityFilter) {
        // The filter is stored before loading because loadAssets() reads it back through
        // activeFilter().
        filterState.value = filter
        repository.loadHistory(loadAssets())
    }

    /** Reload history for the current filter when the screen resumes. */
    fun onResume() {
        repository.loadHistory(loadAssets())
    }

    fun refresh() {
        repository.loadHistory(loadAssets(), force = true)
    }

    fun dismissHistoryNotice(networkId: String) {
        notices?.dismissHistoryNotice(networkId)
    }

    fun loadMore() {
        // Paging uses relevantAssets, not loadAssets like the reload paths.
        repository.loadMoreHistory(ActivityFiltering.relevantAssets(repository.assets, activeFilter()))
    }

    // Resolved on every call against options built from the current assets, so the stored filter
    // is never used directly.
    private fun activeFilter() =
        ActivityFiltering.effective(filterState.value, ActivityFiltering.options(repository.assets))

    private fun loadAssets(): List<Asset> = ActivityFiltering.loadAssets(repository.assets, activeFilter())
}
