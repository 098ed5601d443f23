/*
 * Builds the detail screen for one asset from the view model's state: a lazy list of holding,
 * banners, actions, chart, details, Home switch and paged history, plus a removal dialog and a
 * receive sheet drawn over it. User actions go either to the view model (refresh, visibility,
 * retry, load more, remove) or out through the navigation callbacks. The top-level lambdas after
 * ChartRange are fixed pieces of content that the screen passes into its components.
 */
package com.melrora.wallet.ui.asset

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.AccountState
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.net.PricePoint
import java.math.MathContext
import java.util.Locale
import com.melrora.wallet.session.Holding
import com.melrora.wallet.ui.assets.AssetBadges
import com.melrora.wallet.ui.common.DisplayFormat
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.containerViewModel
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.copyToClipboard
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.exceptBottom
import com.melrora.wallet.ui.common.openUrl
import com.melrora.wallet.ui.components.AddressText
import com.melrora.wallet.ui.components.AssetListItem
import com.melrora.wallet.ui.components.BackTopAppBar
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.DetailCard
import com.melrora.wallet.ui.components.DetailRow
import com.melrora.wallet.ui.components.EmptyState
import com.melrora.wallet.ui.components.LoadMoreFooter
import com.melrora.wallet.ui.components.PlaceholderRow
import com.melrora.wallet.ui.components.PriceChart
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.components.SecondaryButton
import com.melrora.wallet.ui.components.SectionHeader
import com.melrora.wallet.ui.components.TxRow
import com.melrora.wallet.ui.receive.ReceiveSheet
import com.melrora.wallet.ui.theme.MelroraTheme
import kotlinx.coroutines.launch

/**
 * One asset: holding, price chart, account-state banners, address and contract, Home visibility,
 * custom-token removal and the asset's history. [onSend] takes the asset id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssetDetailScreen(
    assetId: String,
    onBack: () -> Unit,
    onOpenTx: (TxRecord) -> Unit,
    onSend: (String) -> Unit,
) {
    val container = LocalAppContainer.current
    // Looked up once per assetId rather than on every recomposition.
    val asset = remember(assetId) { container.repository.asset(assetId) }
    // An unknown asset leaves nothing to show.
    if (asset == null) {
        // Navigating from an effect runs onBack once, after composition. The early return means no
        // view model is created for an unknown id.
        LaunchedEffect(Unit) { onBack() }
        return
    }
    val vm = containerViewModel(key = "asset:$assetId") {
        // The lambda's argument supplies the repository, services and stores, and the view model
        // receives the asset already looked up rather than just its id.
        AssetDetailViewModel(asset, it.repository, it.walletService, it.settingsStore, it.assetRegistry, it.addressBook)
    }
    // Collection pauses while the screen's lifecycle is below STARTED and resumes with the latest
    // state.
    val state by vm.state.collectAsStateWithLifecycle()
    // Context, locale, theme and strings are read here, during composition, because the click
    // lambdas below run outside it and cannot call composable getters.
    val context = LocalContext.current
    val locale = currentLocale()
    val dark = MelroraTheme.isDark
    // Tied to this composition, so snackbar and removal coroutines are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // The menu uses plain remember, so it closes after recreation. The removal dialog and receive
    // sheet use rememberSaveable, so they reopen.
    var menu by remember { mutableStateOf(false) }
    var confirmRemove by rememberSaveable { mutableStateOf(false) }
    var receiving by rememberSaveable { mutableStateOf(false) }
    val addressCopied = stringResource(R.string.common_address_copied)
    val contractCopied = stringResource(R.string.asset_contract_copied)

    Scaffold(
        topBar = {
            BackTopAppBar(
                title = asset.name,
                onBack = onBack,
                actions = {
                    // Only a custom token can be removed.
                    if (asset.isCustom) {
                        IconButton(onClick = { menu = true }, content = moreActionsIcon)
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // Choosing Remove closes the menu and opens the confirmation dialog;
                            // nothing is removed at this point.
                            DropdownMenuItem(
                                text = removeText,
                                leadingIcon = removeIcon,
                                onClick = {
                                    menu = false
                                    confirmRemove = true
                                },
                            )
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = vm::refresh,
            modifier = Modifier.fillMaxSize().padding(padding.exceptBottom()),
        ) {
            // The Scaffold's bottom padding becomes content padding instead of shrinking the list.
            // Rows can scroll behind that area, and the last one can still scroll clear of it.
            LazyColumn(
                modifier = Modifier.fillMaxSize().contentWidth(),
                contentPadding = PaddingValues(bottom = padding.calculateBottomPadding()),
            ) {
                item(key = "holding") {
                    // Until the view model has a holding, a Holding with only the asset and null
                    // values keeps the row in place. A null onClick leaves the row without a click
                    // action.
                    AssetListItem(
                        holding = state.holding ?: Holding(asset, null, null, null, null, null),
                        fiat = state.fiat,
                        hidden = state.hidden,
                        onClick = null,
                    )
                    // Custom tokens also show their badges and a note that the token is
                    // unverified.
                    if (asset.isCustom) {
                        Column(Modifier.padding(horizontal = 16.dp)) {
                            AssetBadges(asset)
                            Text(
                                stringResource(R.string.asset_unverified_note),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                item(key = "banners") {
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Shown while a Solana path is pending, alongside any account banner
                        // below.
                        if (state.solanaPathPending) solanaPreparing()
                        // Which banners appear depends on the chain's account state; any other
                        // kind of state shows none.
                        when (val account = state.accountState) {
                            is AccountState.Xrp -> {
                                // Both XRP banners can appear together: one for a disabled master
                                // key and, once the account is activated, the reserve note in the
                                // default tone.
                                if (account.masterKeyDisabled) xrpMasterKeyBanner()
                                if (account.activated) {
                                    Banner(
                                        text = stringResource(R.string.asset_xrp_reserve_note, DisplayFormat.number(account.reserve, asset, locale)),
                                        title = stringResource(R.string.asset_xrp_reserve_title),
                                    )
                                }
                            }
                            is AccountState.Solana -> if (!account.regularWalletAccount) solanaNotWalletBanner()
                            is AccountState.Ton -> when {
                                // The first matching branch wins, so a frozen TON account shows
                                // only the frozen banner even if it is also undeployed.
                                account.frozen -> tonFrozenBanner()
                                !account.deployed -> tonInactiveBanner()
                            }
                            else -> Unit
                        }
                        // Independent of the chain branches, so it can appear alongside any of
                        // them.
                        if (state.frozenToken) tokenFrozenBanner()
                    }
                }
                item(key = "actions") {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Send is disabled while state.sendBlocked is true.
                        PrimaryButton(
                            text = stringResource(R.string.home_action_send),
                            onClick = { onSend(asset.id) },
                            modifier = Modifier.weight(1f),
                            enabled = !state.sendBlocked,
                        )
                        // Receive stays enabled and opens the sheet drawn at the end of this
                        // function.
                        SecondaryButton(
                            text = stringResource(R.string.home_action_receive),
                            onClick = { receiving = true },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                item(key = "chart") {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        // Loading and Unavailable show a line of text; only Loaded draws the chart
                        // and the row of high, low and change.
                        when (val chart = state.chart) {
                            ChartState.Loading -> Text(stringResource(R.string.chart_loading), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            ChartState.Unavailable -> Text(stringResource(R.string.chart_unavailable), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            is ChartState.Loaded -> {
                                // The no-op onSelect means selecting a point changes nothing on
                                // this screen.
                                PriceChart(
                                    points = chart.points,
                                    summary = stringResource(R.string.chart_a11y_summary),
                                    onSelect = {},
                                    modifier = Modifier.fillMaxWidth().height(160.dp),
                                )
                                ChartRange(chart.points, state.fiat, locale)
                            }
                        }
                    }
                }
                item(key = "details") {
                    DetailCard(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        // A null price, whether from a missing holding or a holding without a
                        // price, shows the no-price text. noMarketPrice adds its note below
                        // independently.
                        val price = state.holding?.price
                        DetailRow(
                            label = stringResource(R.string.asset_price),
                            value = if (price != null) DisplayFormat.fiatPrice(price, state.fiat, locale) else stringResource(R.string.asset_no_price),
                        )
                        if (state.noMarketPrice) {
                            Text(
                                stringResource(R.string.asset_price_unavailable_note),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(horizontal = 16.dp),
                            )
                        }
                        // The address rows appear only once the state holds an address.
                        state.address?.let { address ->
                            DetailRow(label = stringResource(R.string.asset_your_address)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    AddressText(address = address, modifier = Modifier.weight(1f))
                                    // A snackbar appears only when copyToClipboard returns true.
                                    // It is launched in scope because showSnackbar suspends.
                                    IconButton(
                                        onClick = {
                                            if (copyToClipboard(context, addressCopied, address)) {
                                                scope.launch { snackbar.showSnackbar(addressCopied) }
                                            }
                                        },
                                        content = copyAddressIcon,
                                    )
                                }
                                // Opens the network explorer's page for this address, passing the
                                // theme flag read earlier.
                                TextButton(
                                    onClick = { openUrl(context, asset.network.explorer.address(address), dark) },
                                    content = viewAddressInExplorer,
                                )
                            }
                        }
                        // The contract comes from the asset itself, so its row shows even before
                        // an address is known.
                        asset.contract?.let { contract ->
                            DetailRow(label = stringResource(R.string.asset_contract)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    AddressText(address = contract, modifier = Modifier.weight(1f))
                                    IconButton(
                                        onClick = {
                                            if (copyToClipboard(context, contractCopied, contract)) {
                                                scope.launch { snackbar.showSnackbar(contractCopied) }
                                            }
                                        },
                                        content = copyContractIcon,
                                    )
                                }
                                // The token link needs both the contract and the wallet address,
                                // so it is absent while state.address is null.
                                val tokenUrl = state.address?.let { asset.network.explorer.token(contract, it) }
                                if (tokenUrl != null) {
                                    TextButton(onClick = { openUrl(context, tokenUrl, dark) }, content = viewTokenInExplorer)
                                }
                            }
                        }
                        // Shown only for assets that have a token standard.
                        asset.tokenStandard?.let {
                            DetailRow(label = stringResource(R.string.asset_token_standard), value = it)
                        }
                    }
                }
                item(key = "home") {
                    // Both the switch and a tap anywhere on the row toggle visibility; a row tap
                    // passes the negation of the current state.enabled.
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.asset_show_on_home)) },
                        trailingContent = {
                            Switch(checked = state.enabled, onCheckedChange = vm::setEnabled)
                        },
                        modifier = Modifier.clickable { vm.setEnabled(!state.enabled) },
                    )
                }
                // The header stays in place while history is loading or has failed.
                item(key = "historyHeader", content = historyHeader)
                val history = state.history
                val records = history.records
                // Order matters. No records plus an error shows the retry state; no records
                // otherwise means still loading and shows three placeholders; an empty list shows
                // the empty state; only after that are rows drawn. Swapping the first two branches
                // would leave placeholders on screen after a failed first load.
                when {
                    records == null && history.error != null -> item(key = "historyError") {
                        EmptyState(
                            icon = Icons.Rounded.CloudOff,
                            title = stringResource(R.string.asset_history_unavailable_title),
                            actionLabel = stringResource(R.string.common_retry),
                            onAction = vm::retryHistory,
                        )
                    }
                    // The keys placeholder0 to placeholder2 keep the three rows distinct.
                    records == null -> items(3, key = { "placeholder$it" }, itemContent = historyPlaceholder)
                    records.isEmpty() -> item(key = "historyEmpty") {
                        EmptyState(
                            icon = Icons.Rounded.History,
                            title = stringResource(R.string.asset_history_empty_title),
                            body = stringResource(R.string.asset_history_empty_body),
                        )
                    }
                    else -> {
                        // Record ids serve as keys and must be unique in the list, since
                        // LazyColumn rejects duplicate keys. The counterparty name is null when
                        // state.names has no entry for the id.
                        items(records, key = { it.id }) { record ->
                            TxRow(record, onClick = { onOpenTx(record) }, showDate = true, counterpartyName = state.names[record.id])
                        }
                        // The footer appears only while more history exists. Any loadMoreError
                        // marks it failed, and retry calls loadMoreHistory again.
                        if (history.hasMore) {
                            item(key = "more") {
                                LoadMoreFooter(
                                    shown = records.size,
                                    loading = history.loadingMore,
                                    failed = history.loadMoreError != null,
                                    onRetry = vm::loadMoreHistory,
                                )
                            }
                        }
                    }
                }
                // Always last, after whichever history branch was drawn.
                item(key = "end", content = listEndSpacer)
            }
        }
    }

    // Composed after the Scaffold, so the dialog sits over the screen content.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text(stringResource(R.string.asset_remove_title)) },
            text = removeBody,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemove = false
                        scope.launch {
                            // The dialog is closed first, and onBack runs only after vm.remove()
                            // returns, so the screen leaves once the removal has finished.
                            vm.remove()
                            onBack()
                        }
                    },
                    content = removeConfirmText,
                )
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }, content = cancelText) },
        )
    }

    if (receiving) {
        // A null onChangeAsset keeps the sheet on this asset. Dismissing it clears the saved flag.
        ReceiveSheet(assetId = asset.id, onChangeAsset = null, onDismiss = { receiving = false })
    }
}

/** The charted week's high and low, and its change from the first point to the last. */
@Composable
private fun ChartRange(points: List<PricePoint>, fiat: FiatCurrency, locale: Locale) {
    // Expects at least one point and a non-zero first price.
    val prices = points.map { it.price }
    // movePointRight(2) scales by 100 exactly, so rounding happens only in the single DECIMAL64
    // division. Example: a first price of 2.00 and a last of 2.50 give 50.00 / 2.00 = 25 percent.
    val change = (prices.last() - prices.first()).movePointRight(2).divide(prices.first(), MathContext.DECIMAL64)
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        // High, low and change are laid out in that order and spread across the row by
        // SpaceBetween.
        listOf(
            R.string.chart_high to DisplayFormat.fiatPrice(prices.max(), fiat, locale),
            R.string.chart_low to DisplayFormat.fiatPrice(prices.min(), fiat, locale),
            R.string.chart_change_7d to DisplayFormat.percentChange(change, locale),
        ).forEach { (label, value) ->
            Column {
                // Each label sits above its value in a small, muted style.
                Text(stringResource(label), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(value, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

// Composable content of the asset detail screen that captures no state.
/**
 * The description is required because the icon is the only content this lambda emits.
 */
private val moreActionsIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.MoreVert, contentDescription = stringResource(R.string.a11y_more_actions))
}

/**
 * The negative brand color marks the menu entry as destructive.
 */
private val removeText: @Composable () -> Unit = {
    Text(stringResource(R.string.asset_remove), color = MelroraTheme.brand.negative)
}

/**
 * The null contentDescription makes accessibility services skip this icon, so any spoken label
 * has to come from the content around it.
 */
private val removeIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.DeleteOutline, contentDescription = null, tint = MelroraTheme.brand.negative)
}

/**
 * The top padding separates the history header from the section above it.
 */
private val historyHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(stringResource(R.string.asset_history_title), Modifier.padding(top = 16.dp))
}

/**
 * The index argument is ignored, so every placeholder row is identical.
 */
private val historyPlaceholder: @Composable LazyItemScope.(Int) -> Unit = {
    PlaceholderRow()
}

/**
 * Trailing space after the last list item.
 */
private val listEndSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}

/**
 * Uses the same negative color as the menu entry, on the dialog's confirm button.
 */
private val removeConfirmText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.asset_remove_confirm), color = MelroraTheme.brand.negative)
}

/**
 * Cancel keeps the default text color, unlike the destructive confirm button.
 */
private val cancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_cancel))
}

/**
 * Body text of the removal dialog, shown under its title.
 */
private val removeBody: @Composable () -> Unit = {
    Text(stringResource(R.string.asset_remove_body))
}

/**
 * Centering vertically keeps the 16dp spinner in line with the bodyMedium text beside it.
 */
private val solanaPreparing: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 2dp stroke keeps the ring readable at 16dp.
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        // Gap between the spinner and its text.
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.receive_sol_preparing), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Error banner for an XRP account whose master key is disabled.
 */
private val xrpMasterKeyBanner: @Composable () -> Unit = {
    Banner(text = stringResource(R.string.error_xrp_master_key_disabled), tone = BannerTone.ERROR)
}

/**
 * Error banner for a Solana address that is not a regular wallet account.
 */
private val solanaNotWalletBanner: @Composable () -> Unit = {
    Banner(text = stringResource(R.string.error_sol_not_wallet_account), tone = BannerTone.ERROR)
}

/**
 * This is the only banner here with a title as well as a message.
 */
private val tokenFrozenBanner: @Composable () -> Unit = {
    Banner(
        text = stringResource(R.string.error_token_frozen),
        tone = BannerTone.ERROR,
        title = stringResource(R.string.asset_token_frozen),
    )
}

/**
 * Error tone for a frozen TON account; in the banner branch above, it takes precedence over the
 * inactive note.
 */
private val tonFrozenBanner: @Composable () -> Unit = {
    Banner(text = stringResource(R.string.error_ton_account_frozen), tone = BannerTone.ERROR)
}

/**
 * INFO tone rather than ERROR: an inactive account is shown as a note, not a failure.
 */
private val tonInactiveBanner: @Composable () -> Unit = {
    Banner(text = stringResource(R.string.receive_ton_inactive_note), tone = BannerTone.INFO)
}

/**
 * The two copy icons differ only in their descriptions, which tell screen-reader users whether the
 * address or the contract gets copied.
 */
private val copyAddressIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.ContentCopy, contentDescription = stringResource(R.string.a11y_copy_address))
}

private val copyContractIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.ContentCopy, contentDescription = stringResource(R.string.a11y_copy_contract))
}

/**
 * The AutoMirrored icon flips in right-to-left layouts. Its own description tells
 * screen-reader users the action leaves the app.
 */
private val viewAddressInExplorer: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.asset_view_address_in_explorer))
    Spacer(Modifier.width(6.dp))
    Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = stringResource(R.string.a11y_opens_in_browser))
}

/**
 * Same layout as the address link but with the token text; shown only when a token URL exists.
 */
private val viewTokenInExplorer: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.asset_view_token_in_explorer))
    Spacer(Modifier.width(6.dp))
    Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = stringResource(R.string.a11y_opens_in_browser))
}
