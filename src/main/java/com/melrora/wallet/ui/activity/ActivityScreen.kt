package com.melrora.wallet.ui.activity

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.FilterListOff
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melrora.wallet.R
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.ui.adaptive.KeyboardShortcut
import com.melrora.wallet.ui.adaptive.ShortcutAction
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.exceptBottom
import com.melrora.wallet.ui.common.openUrl
import com.melrora.wallet.ui.common.rememberDateFormats
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.EmptyState
import com.melrora.wallet.ui.components.LoadMoreFooter
import com.melrora.wallet.ui.components.TabTopAppBar
import com.melrora.wallet.ui.components.TxRow
import com.melrora.wallet.ui.theme.MelroraTheme
import java.time.LocalDate

/**
 * The unified transaction list across all networks: pending block pinned on top,
 * then confirmed records grouped under sticky day headers. Pull-to-refresh reloads
 * and a load-more footer pages in further records; a failed network shows as a
 * partial-data banner. A tap opens [onOpenTx] (the tx-detail screen).
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ActivityScreen(
    onOpenTx: (TxRecord) -> Unit,
    /**
     * The transaction the detail pane is showing on a two-pane layout; its row is highlighted.
     * Null on compact, where the detail is a stacked screen.
     */
    selectedRecordId: String? = null,
    /**
     * Scroll state hoisted by the caller, so the list keeps its place when swapping between the
     * list and its detail. Null (default) = a local one.
     */
    listState: LazyListState? = null,
) {
    // This throws IllegalStateException when no ViewModelStoreOwner is provided. The view model is
    // scoped to that owner and outlives recompositions.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    val container = LocalAppContainer.current
    val vm = viewModel<ActivityViewModel>(
        viewModelStoreOwner = owner,
        factory = viewModelFactory {
            initializer {
                // The initializer runs only when the owner has no ActivityViewModel yet. A later
                // container value does not reach an existing instance.
                ActivityViewModel(container.repository, addressBook = container.addressBook, notices = container.notices)
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, and resumes with the latest state.
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyboard refresh shortcut, disabled while a refresh runs.
    KeyboardShortcut(ShortcutAction.REFRESH, !state.refreshing) { vm.refresh() }
    // A caller's state takes precedence. A local one is created only when none is passed.
    val lazyListState = listState ?: rememberLazyListState()
    val dateFormats = rememberDateFormats()
    // This is read on every recomposition in the default time zone. A section dated exactly one
    // day before it is labelled Yesterday, and any older date goes to dateFormats.day.
    val today = LocalDate.now()
    // Notify the view model each time the screen resumes.
    LifecycleResumeEffect(Unit) {
        vm.onResume()
        // LifecycleResumeEffect requires the block to end with onPauseOrDispose. Nothing here
        // needs undoing on pause.
        onPauseOrDispose { }
    }
    var showFilter by rememberSaveable { mutableStateOf(false) }
    // Reset the list to the top when the type/chain filter changes (the newly filtered list can be far
    // shorter than where we were scrolled).
    var lastFilter by remember { mutableStateOf(state.filter) }
    LaunchedEffect(state.filter) {
        if (state.filter != lastFilter) {
            // scrollToItem suspends. If the filter changes again mid-scroll, the effect is
            // cancelled and restarted with the new key.
            lastFilter = state.filter; lazyListState.scrollToItem(0)
        }
    }

    // Collapse-on-scroll drives the TopAppBar.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TabTopAppBar(
                title = stringResource(R.string.activity_title),
                scrollBehavior = scrollBehavior,
            ) {
                ActivityFilterButton(state.filterLabel) { showFilter = true }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding.exceptBottom())) { // only the top inset is consumed; the bottom goes to the list's content padding
        // Active-filter chip under the app bar (clear = back to all); the full picker is the button above.
        val chip = state.filterLabel
        // This row uses the same non-null filterLabel test that selects the filtered-empty state
        // below. Clearing the filter resets it to ActivityFilter.All.
        if (chip != null) {
            Row(
                Modifier.contentWidth().fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ActivityFilterChip(state.filter, state.filterOptions, chip, onClear = { vm.setFilter(ActivityFilter.All) })
            }
        }
        val accounts by LocalAppContainer.current.repository.accounts.collectAsStateWithLifecycle()
        val uriHandler = LocalContext.current
        val isDark = MelroraTheme.isDark
        // Networks whose history isn't available get an info notice, with an explorer link when the
        // wallet has an address there.
        for (network in state.historyUnavailableNetworks) {
            // When accounts is still null or has no account on this network, address stays null.
            // The banner then has no explorer action, only the dismiss.
            val address = accounts?.accounts?.firstOrNull { it.network.id == network.id }?.address
            // Dismissal is per network id, so other networks' notices stay.
            Banner(
                stringResource(R.string.activity_history_unavailable, network.displayName),
                Modifier.contentWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                tone = BannerTone.INFO,
                actionLabel = if (address != null)
                    stringResource(R.string.common_view_on_explorer, network.explorer.name) else null,
                onAction = if (address != null) {
                    { openUrl(uriHandler, network.explorer.address(address), isDark) }
                } else null,
                dismissLabel = stringResource(R.string.common_ok),
                onDismiss = { vm.dismissHistoryNotice(network.id) },
            )
        }
        // Partial-data banner: a network failed this scan but others loaded (a total failure shows the
        // full-screen error + Retry below instead).
        for (network in state.failedNetworks) {
            // There is no dismiss action. Each banner lasts only as long as its network stays in
            // failedNetworks.
            Banner(
                stringResource(R.string.activity_partial_error, network.displayName),
                Modifier.contentWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                tone = BannerTone.OFFLINE,
            )
        }
        PullToRefreshBox(
            // The initial load shows skeletons instead; only a refresh over content spins this indicator.
            isRefreshing = state.refreshing && !state.loading,
            onRefresh = vm::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                // Fill the pane so pull-to-refresh works from any state (e.g. the error slot), capped to
                // the content width.
                Modifier.fillMaxSize().contentWidth(),
                state = lazyListState,
                contentPadding = PaddingValues(bottom = padding.calculateBottomPadding()),
            ) {
                // Branch order matters. loading wins over error, so a reload that follows a
                // failure shows skeletons. The filtered-empty case is checked before the plain
                // empty one, so the plain empty state is only reached when filterLabel is null.
                when {
                    // A page of skeleton rows while the first load runs.
                    state.loading -> items(8) {
                        Box(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(56.dp)
                                .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.medium),
                        )
                    }
                    // A failed load — full-screen error with a retry, instead of silently showing
                    // "no transactions".
                    state.error != null -> item(key = "error") {
                        EmptyState(
                            icon = Icons.Rounded.CloudOff,
                            title = stringResource(R.string.activity_error_title),
                            body = stringResource(R.string.activity_error_body),
                            actionLabel = stringResource(R.string.common_retry),
                            onAction = vm::refresh,
                        )
                    }
                    // Active type/chain filter matched nothing — distinct copy + a "Clear filter" CTA so the
                    // user can tell it apart from the genuinely-empty case below.
                    state.sections.isEmpty() && state.filterLabel != null -> item(key = "filterEmpty") {
                        // The branch has already required filterLabel to be non-null. The elvis is
                        // there only because state is a delegated property, which the compiler
                        // cannot smart-cast.
                        EmptyState(
                            icon = Icons.Rounded.FilterListOff,
                            title = stringResource(R.string.activity_filter_empty, state.filterLabel ?: ""),
                            body = null,
                            actionLabel = stringResource(R.string.activity_filter_clear),
                            onAction = { vm.setFilter(ActivityFilter.All) },
                        )
                    }
                    state.sections.isEmpty() -> item(key = "empty") {
                        EmptyState(
                            icon = Icons.Rounded.History,
                            title = stringResource(R.string.activity_empty_title),
                            body = stringResource(R.string.activity_empty_body),
                        )
                    }

                    else -> state.sections.forEach { section ->
                        stickyHeader(key = section.key.toString()) {
                            val label = when (val k = section.key) {
                                ActivitySectionKey.Pending -> stringResource(R.string.tx_status_pending)
                                is ActivitySectionKey.Day -> when (k.date) {
                                    today -> stringResource(R.string.activity_today)
                                    today.minusDays(1) -> stringResource(R.string.activity_yesterday)
                                    else -> dateFormats.day(k.date, today)
                                }
                            }
                            // The opaque background stops rows that scroll beneath the sticky
                            // header from showing through.
                            Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.background) {
                                Text(
                                    label,
                                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp).semantics { heading() },
                                    style = MaterialTheme.typography.titleSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        val records = section.records
                        // Keys must be unique across the whole LazyColumn, so a record id must not
                        // repeat in another section or equal a header key, "loadMore" or another
                        // slot key. A duplicate key throws during layout.
                        items(records, key = { it.id }) { record ->
                            ActivityRow(
                                record,
                                state,
                                selected = record.id == selectedRecordId,
                                onClick = { onOpenTx(record) },
                            )
                        }
                    }
                }
                // Load-more footer — only after the initial page and the full-screen states, and only while
                // more records may exist.
                if (!state.loading && state.error == null && state.hasMore) {
                    item(key = "loadMore") {
                        // shown is the count of records loaded so far. A failed page keeps the
                        // footer visible with a retry that calls loadMore again.
                        LoadMoreFooter(
                            shown = state.recordCount,
                            loading = state.loadingMore,
                            failed = state.loadMoreFailed,
                            onRetry = vm::loadMore,
                        )
                    }
                }
            }
        }
        }
    }
    // Filter picker sheet, opened from the top bar's filter button.
    if (showFilter) {
        // The sheet is composed outside the Scaffold. Applying a filter changes state.filter,
        // which triggers the scroll-to-top effect above.
        ActivityFilterSheet(
            filter = state.filter,
            options = state.filterOptions,
            onSelect = vm::setFilter,
            onDismiss = { showFilter = false },
        )
    }
}

/** One history row; the counterparty's address-book name is shown when known. */
@Composable
private fun ActivityRow(record: TxRecord, state: ActivityUiState, selected: Boolean, onClick: () -> Unit) {
    TxRow(record, onClick, selected = selected, counterpartyName = state.names[record.id])
}
