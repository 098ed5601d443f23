/*
 * Builds the wallet tab from two sources: HomeViewModel's state and the container's wallet list.
 * It also keeps three saveable pieces of UI state that decide which sheet sits on top: the picker
 * purpose, the id of the asset whose receive sheet is open, and the open wallet sheet. The lazy
 * column always runs hero, notices, header, then one of placeholders, error, empty state or
 * holdings, and ends with the manage row. Sheet callbacks clear their own state before calling
 * out, so a sheet is already closed when navigation comes back. A shell send request becomes the
 * send picker through a one-shot effect.
 */
package com.melrora.wallet.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.ui.adaptive.KeyboardShortcut
import com.melrora.wallet.ui.adaptive.ShortcutAction
import com.melrora.wallet.ui.common.DisplayFormat
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.containerViewModel
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.exceptBottom
import com.melrora.wallet.ui.components.AssetListItem
import com.melrora.wallet.ui.components.AssetPickerSheet
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.EmptyState
import com.melrora.wallet.ui.components.HeroBalance
import com.melrora.wallet.ui.components.HeroBalanceCard
import com.melrora.wallet.ui.components.PlaceholderRow
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.components.SecondaryButton
import com.melrora.wallet.ui.components.SectionHeader
import com.melrora.wallet.ui.components.TabTopAppBar
import com.melrora.wallet.ui.receive.ReceiveSheet
import com.melrora.wallet.ui.wallets.AddWalletSheet
import com.melrora.wallet.ui.wallets.WalletTitleButton

/** Which asset picker is open over the home screen. */
private enum class PickerPurpose { SEND, RECEIVE }

/**
 * The wallet tab: total balance, send and receive, notices and the asset list. The wallet name in
 * the top bar opens the wallet switcher. Pull-to-refresh reloads balances and prices.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenAsset: (Asset) -> Unit,
    onSend: (Asset) -> Unit,
    onManageAssets: () -> Unit,
    onManageWallets: () -> Unit,
    onCreateWallet: () -> Unit,
    onImportWallet: () -> Unit,
    /** The asset the detail pane shows on a two-pane layout; its row is highlighted. */
    selectedAssetId: String? = null,
    /** Scroll state hoisted by the caller; null (default) = a local one. */
    listState: LazyListState? = null,
    /** Set by the shell's send shortcut: opens the send picker, then [onSendRequestHandled] runs. */
    sendRequested: Boolean = false,
    onSendRequestHandled: () -> Unit = {},
) {
    // Read directly as well as through the view model, because the top-bar title and the
    // add-wallet limit come from its wallet list.
    val container = LocalAppContainer.current
    // The lambda receives the container and wires the view model's repository, settings,
    // connectivity, asset registry and clock from it.
    val vm = containerViewModel {
        HomeViewModel(it.repository, it.settingsStore, it.connectivity, it.assetRegistry, it.clock)
    }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen does not update in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val wallets by container.wallets.state.collectAsStateWithLifecycle()
    val locale = currentLocale()
    // A caller-held state, such as the tab scroll state PaneList passes in, keeps the scroll
    // position after this screen leaves composition. A local one lasts only as long as this
    // composable does.
    val lazyListState = listState ?: rememberLazyListState()
    // Null means no picker is open. rememberSaveable keeps the choice across configuration changes
    // and saved-state restoration, which works because the value is an enum.
    var picker by rememberSaveable { mutableStateOf<PickerPurpose?>(null) }
    // Holds the picked asset's id rather than the asset, so that the value stays saveable. Any
    // non-null value opens the receive sheet below.
    var receiveAssetId by rememberSaveable { mutableStateOf<String?>(null) }
    // Null means no wallet sheet is open. The switcher can move straight to ADD without passing
    // through null.
    var walletSheet by rememberSaveable { mutableStateOf<WalletSheet?>(null) }

    // Uses the same enabled condition as the refresh button, so the shortcut cannot start a second
    // refresh while one is running.
    KeyboardShortcut(ShortcutAction.REFRESH, !state.refreshing) { vm.refresh() }
    // The Unit key sets the effect up once. vm.onResume then runs on every resume of the
    // lifecycle, including the first one.
    LifecycleResumeEffect(Unit) {
        vm.onResume()
        // There is nothing to undo on pause, but the effect API requires this block.
        onPauseOrDispose { }
    }
    // The request is acknowledged before the picker opens, so it is acted on once.
    LaunchedEffect(sendRequested) {
        // The effect reruns whenever the flag changes. Trace: the shell sets it to true, this
        // branch clears it and opens SEND, the effect reruns with false and does nothing, and the
        // picker stays open.
        if (sendRequested) {
            onSendRequestHandled()
            picker = PickerPurpose.SEND
        }
    }

    // totals is null until the first load. The hero then gets no total and no change text, and a
    // sign of 0.
    val totals = state.totals
    val change = totals?.change24hPercent
    // The change text appears only when both the 24h amount and the 24h percent exist. The sign
    // depends on the percent alone and falls back to 0 when the percent is missing.
    val hero = HeroBalance(
        total = totals?.let { DisplayFormat.fiat(it.total, state.fiat, locale) },
        change = totals?.change24hAmount?.let { amount ->
            change?.let { DisplayFormat.fiatChange(amount, it, state.fiat, locale) }
        },
        changeSign = change?.let { DisplayFormat.changeSign(it) } ?: 0,
        loading = state.loading,
        pricesUnavailable = state.prices == PricesState.UNAVAILABLE,
    )

    // Collapses the top bar as the list scrolls. It does this through the nestedScroll connection
    // attached to the Scaffold below.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // The Scaffold's padding is split. The top and sides go to the refresh box, while the bottom
    // is added to the list's content padding plus 16dp, so the last row clears the bottom inset
    // and the list still fills the box.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TabTopAppBar(
                title = {
                    WalletTitleButton(
                        name = wallets.active?.name ?: stringResource(R.string.home_title),
                        onClick = { walletSheet = WalletSheet.SWITCHER },
                    )
                },
                scrollBehavior = scrollBehavior,
            ) {
                // Disabled while a refresh is running, matching the keyboard shortcut.
                IconButton(onClick = vm::refresh, enabled = !state.refreshing) {
                    Icon(
                        imageVector = Icons.Rounded.Refresh,
                        contentDescription = stringResource(R.string.a11y_refresh),
                    )
                }
                // With no visible text, this description is the only label screen readers get.
                IconButton(onClick = onManageAssets) {
                    Icon(
                        imageVector = Icons.Rounded.Tune,
                        contentDescription = stringResource(R.string.a11y_manage_assets),
                    )
                }
            }
        },
    ) { padding ->
        PullToRefreshBox(
            // The initial load shows placeholders instead; only a refresh over content spins this.
            isRefreshing = state.refreshing && !state.loading,
            onRefresh = vm::refresh,
            modifier = Modifier.fillMaxSize().padding(padding.exceptBottom()),
        ) {
            LazyColumn(
                Modifier.fillMaxSize().contentWidth(),
                state = lazyListState,
                contentPadding = PaddingValues(bottom = padding.calculateBottomPadding() + 16.dp),
            ) {
                // The fixed items have string keys, so the lazy list tracks them apart from the
                // holding rows, which are keyed by asset id.
                item(key = "hero") {
                    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The hidden flag and its toggle go to the card. The same flag also masks
                        // amounts in the asset rows and in both pickers.
                        HeroBalanceCard(hero, state.hidden, vm::toggleHidden)
                        // When the label is null, the line is left out entirely.
                        updatedLabel(state.updatedAtMillis, state.refreshing)?.let {
                            Text(
                                it,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Each button has a weight of 1f, so the two split the row width equally.
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            PrimaryButton(
                                text = stringResource(R.string.home_action_send),
                                onClick = { picker = PickerPurpose.SEND },
                                modifier = Modifier.weight(1f),
                            )
                            SecondaryButton(
                                text = stringResource(R.string.home_action_receive),
                                onClick = { picker = PickerPurpose.RECEIVE },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
                // This item is always present. When no banner applies, it is an empty column that
                // keeps only its padding.
                item(key = "notices") {
                    Column(
                        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The banners are independent checks, so several can stack at once in this
                        // order: offline, network failure, fiat rate, detection.
                        if (state.showOfflineBanner) {
                            Banner(
                                text = stringResource(R.string.network_offline_body),
                                tone = BannerTone.OFFLINE,
                                title = stringResource(R.string.network_offline_title),
                            )
                        }
                        if (state.failedNetworks.isNotEmpty()) {
                            Banner(
                                text = stringResource(R.string.home_partial_error),
                                tone = BannerTone.WARNING,
                                title = stringResource(R.string.home_network_unavailable),
                            )
                        }
                        if (state.showFiatRateNote) {
                            Banner(text = stringResource(R.string.settings_fiat_rate_unavailable), tone = BannerTone.INFO)
                        }
                        // The comparison with false hides the banner both when detection is null
                        // and when it is empty. Both the review action and the dismiss action mark
                        // the notice as shown, and review also opens asset management.
                        if (state.detection?.isEmpty == false) {
                            Banner(
                                text = stringResource(R.string.home_detected_banner),
                                actionLabel = stringResource(R.string.home_detected_review),
                                onAction = {
                                    vm.onDetectionNoticeShown()
                                    onManageAssets()
                                },
                                dismissLabel = stringResource(R.string.common_ok),
                                onDismiss = vm::onDetectionNoticeShown,
                            )
                        }
                    }
                }
                item(key = "header") {
                    SectionHeader(
                        title = stringResource(R.string.home_assets_title),
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                // Loading wins over error, so a reload after a failure shows placeholders.
                when {
                    // The Int item index is ignored, so every row shows the same placeholder.
                    state.loading -> items(6) { PlaceholderRow() }
                    // Reached only when not loading. A state that has both an error and a loading
                    // flag shows placeholders.
                    state.error != null -> item(key = "error") {
                        EmptyState(
                            icon = Icons.Rounded.CloudOff,
                            title = stringResource(R.string.home_error_title),
                            body = stringResource(R.string.home_error_body),
                            actionLabel = stringResource(R.string.common_retry),
                            onAction = vm::refresh,
                        )
                    }
                    // The empty-state action opens the receive picker rather than send. Anything
                    // that is neither loading, an error nor an empty wallet falls through to the
                    // holding rows, which are keyed by asset id and highlight the row matching
                    // selectedAssetId.
                    state.emptyWallet -> item(key = "empty") {
                        EmptyState(
                            icon = Icons.Rounded.AccountBalanceWallet,
                            title = stringResource(R.string.home_empty_title),
                            body = stringResource(R.string.home_empty_body),
                            actionLabel = stringResource(R.string.home_empty_button),
                            onAction = { picker = PickerPurpose.RECEIVE },
                        )
                    }
                    else -> items(state.holdings, key = { it.asset.id }) { holding ->
                        AssetListItem(
                            holding = holding,
                            fiat = state.fiat,
                            hidden = state.hidden,
                            onClick = { onOpenAsset(holding.asset) },
                            selected = holding.asset.id == selectedAssetId,
                        )
                    }
                }
                // The manage row comes last, whichever branch above was taken.
                item(key = "manage") {
                    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                        // The icon's description is null because the Text beside it already names
                        // the action; the size and spacer follow the Material button icon metrics.
                        TextButton(onClick = onManageAssets) {
                            Icon(
                                imageVector = Icons.Rounded.Tune,
                                contentDescription = null,
                                modifier = Modifier.size(ButtonDefaults.IconSize),
                            )
                            Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
                            Text(text = stringResource(R.string.home_manage_assets))
                        }
                    }
                }
            }
        }
    }

    // Frozen holdings cannot be sent from; receiving lists the receive rows.
    when (picker) {
        // Lists allHoldings rather than the tab's holdings. Picking clears the picker before
        // onSend, so the sheet is gone when navigation returns.
        PickerPurpose.SEND -> AssetPickerSheet(
            holdings = state.allHoldings,
            fiat = state.fiat,
            hidden = state.hidden,
            onPick = {
                picker = null
                onSend(it)
            },
            onDismiss = { picker = null },
            pickable = { !it.frozen },
        )
        // Lists receiveHoldings with no pickable filter, so every row can be chosen. Picking swaps
        // the picker for the receive sheet by storing the asset id.
        PickerPurpose.RECEIVE -> AssetPickerSheet(
            holdings = state.receiveHoldings,
            fiat = state.fiat,
            hidden = state.hidden,
            onPick = {
                picker = null
                receiveAssetId = it.id
            },
            onDismiss = { picker = null },
        )
        // With no picker open, nothing is shown.
        null -> Unit
    }
    // The picker and the receive sheet have separate state. Changing the asset clears the id and
    // reopens the RECEIVE picker, while dismissing clears only the id.
    receiveAssetId?.let { assetId ->
        ReceiveSheet(
            assetId = assetId,
            onChangeAsset = {
                receiveAssetId = null
                picker = PickerPurpose.RECEIVE
            },
            onDismiss = { receiveAssetId = null },
        )
    }
    // The switcher's add action replaces it with the add sheet in one step. Manage, create and
    // import each clear the sheet before calling out.
    when (walletSheet) {
        WalletSheet.SWITCHER -> WalletSwitcherSheet(
            onDismiss = { walletSheet = null },
            onAddWallet = { walletSheet = WalletSheet.ADD },
            onManage = {
                walletSheet = null
                onManageWallets()
            },
        )
        // canAdd comes from the container's wallet state, the same source as the top-bar title.
        WalletSheet.ADD -> AddWalletSheet(
            canAdd = wallets.canAdd,
            onCreate = {
                walletSheet = null
                onCreateWallet()
            },
            onImport = {
                walletSheet = null
                onImportWallet()
            },
            onDismiss = { walletSheet = null },
        )
        // With no wallet sheet open, nothing is shown.
        null -> Unit
    }
}
