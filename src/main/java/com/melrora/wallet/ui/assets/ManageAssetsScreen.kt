/*
 * Renders the screen for choosing which assets appear on Home and in what order. It collects state
 * from ManageAssetsViewModel and sends state changes back through the view model's methods, so
 * lists, filter, query and switches always show what the view model last emitted, while opening an
 * asset or adding a token goes out through the callbacks. The content is one LazyColumn of keyed
 * items: search, network chips, the hide-zero toggle, then the on-Home, available, custom,
 * detected and hidden-detected sections and a closing add-token prompt. Dragging is split between
 * local state here, which moves the row on screen, and vm.dragStep and vm.endDrag, which change
 * the stored order.
 */
package com.melrora.wallet.ui.assets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.kit.assets.DetectedTokenEntry
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.ui.common.containerViewModel
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.exceptBottom
import com.melrora.wallet.ui.components.BackTopAppBar
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.CurrencyIcon
import com.melrora.wallet.ui.components.EmptyState
import com.melrora.wallet.ui.components.NetworkIcon
import com.melrora.wallet.ui.components.SectionHeader
import kotlinx.coroutines.launch

/**
 * Manage which assets show on Home: search and network filter, enable/disable, reorder the enabled
 * ones, hide zero balances, custom and detected tokens. [onAddCustomToken] takes an optional
 * network id and contract to prefill; [onOpenAsset] takes an asset id.
 */
@Composable
fun ManageAssetsScreen(
    onBack: () -> Unit,
    onAddCustomToken: (networkId: String?, contract: String?) -> Unit,
    onOpenAsset: (String) -> Unit,
) {
    // The view model is built from the assetRegistry and repository of the object that
    // containerViewModel passes to the factory lambda.
    val vm = containerViewModel { ManageAssetsViewModel(it.assetRegistry, it.repository) }
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, and each
    // newly emitted state recomposes the screen.
    val state by vm.state.collectAsStateWithLifecycle()
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Resources are captured during composition because the toast lambda runs later inside a
    // coroutine, where stringResource cannot be called.
    val resources = LocalResources.current
    // Shows one short toast at a time.
    val toast: (Int) -> Unit = { id ->
        scope.launch {
            // showSnackbar suspends and queues behind a visible snackbar, so the current one is
            // dismissed first. Toggling two switches quickly then replaces the first message
            // instead of waiting for it to time out.
            snackbar.currentSnackbarData?.dismiss()
            snackbar.showSnackbar(resources.getString(id))
        }
    }
    // Shows or hides the row's asset on Home and says which.
    val setShown: (ManageRow, Boolean) -> Unit = { row, on ->
        vm.setEnabled(row.asset, on)
        toast(if (on) R.string.asset_manage_shown_toast else R.string.asset_manage_hidden_toast)
    }
    // Id of the enabled row being dragged, or null. Only that row gets the raised zIndex and the
    // translation.
    var draggingId by remember { mutableStateOf<String?>(null) }
    // Pixels the dragged row is drawn away from its current layout slot. It is rebased each time
    // the row moves a slot.
    var dragOffset by remember { mutableStateOf(0f) }
    // Starts at 1 rather than 0 so the half-row threshold is never zero before any row is
    // measured. Every enabled row writes its height here, so the drag math treats all rows as the
    // height of the last one measured.
    var rowHeight by remember { mutableStateOf(1) }

    Scaffold(
        topBar = {
            BackTopAppBar(
                title = stringResource(R.string.asset_manage_title),
                onBack = onBack,
                actions = {
                    IconButton(onClick = { onAddCustomToken(state.networkFilter, null) }) { addCustomTokenIcon() }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding.exceptBottom()).contentWidth(),
            contentPadding = PaddingValues(bottom = padding.calculateBottomPadding()),
        ) {
            // Each item has a stable key so the lazy list keeps item state and scroll position
            // while sections change.
            item(key = "search") {
                // Each edit goes straight to vm.setQuery. The clear button appears only while the
                // query is non-empty and resets it to "".
                OutlinedTextField(
                    value = state.query,
                    onValueChange = vm::setQuery,
                    placeholder = searchPlaceholderText,
                    leadingIcon = searchIcon,
                    trailingIcon = if (state.query.isEmpty()) null else {
                        { IconButton(onClick = { vm.setQuery("") }) { clearSearchIcon() } }
                    },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            item(key = "filter") {
                // Read here because the semantics block below is not composable and cannot call
                // stringResource.
                val filterLabel = stringResource(R.string.a11y_network_filter)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .semantics { contentDescription = filterLabel },
                ) {
                    // A null filter means all networks, so this chip is selected when no network
                    // is picked and tapping it clears the filter.
                    FilterChip(
                        selected = state.networkFilter == null,
                        onClick = { vm.setNetworkFilter(null) },
                        label = allNetworksText,
                    )
                    // One chip per network in Networks.all, selected when its id equals the
                    // filter. The same filter id is passed to onAddCustomToken by the top bar and
                    // the bottom button to prefill the network.
                    Networks.all.forEach { network ->
                        FilterChip(
                            selected = state.networkFilter == network.id,
                            onClick = { vm.setNetworkFilter(network.id) },
                            label = { Text(network.displayName) },
                            leadingIcon = { NetworkIcon(network, size = 18.dp) },
                        )
                    }
                }
            }
            item(key = "hideZero") {
                // Both the whole row and the switch toggle the setting. The row click inverts the
                // current state value.
                ListItem(
                    headlineContent = hideZeroText,
                    supportingContent = hideZeroFooterText,
                    trailingContent = {
                        Switch(checked = state.hideZeroBalances, onCheckedChange = vm::setHideZeroBalances)
                    },
                    modifier = Modifier.clickable { vm.setHideZeroBalances(!state.hideZeroBalances) },
                )
            }
            // The no-results message needs both flags, so an empty list with no active search
            // shows nothing here.
            if (state.isEmptyResult && state.isSearching) {
                item(key = "noResults") {
                    EmptyState(
                        icon = Icons.Rounded.SearchOff,
                        title = stringResource(R.string.common_no_results_title),
                        body = stringResource(R.string.asset_manage_no_results_body),
                    )
                }
            }
            if (state.enabled.isNotEmpty()) {
                // Header and reorder hint share one item, so they scroll as one block.
                item(key = "onHome") {
                    SectionHeader(stringResource(R.string.asset_manage_section_on_home), Modifier.padding(top = 8.dp))
                    // The same canReorder flag decides below whether rows get ReorderControls, so
                    // the hint shows only when reordering works.
                    if (state.canReorder) {
                        Text(
                            stringResource(R.string.asset_manage_reorder_hint),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 16.dp),
                        )
                    }
                }
                // Keys carry a per-section prefix ("on:", "av:", "cu:", "de:", "hd:") because one
                // lazy list needs unique keys, and the prefix keeps an asset id from colliding
                // with a row of the same id in another section.
                items(state.enabled, key = { "on:" + it.asset.id }) { row ->
                    val dragging = draggingId == row.asset.id
                    // onSizeChanged records the height for the drag threshold. zIndex draws the
                    // dragged row above its neighbours, and graphicsLayer moves it with the finger
                    // without changing layout.
                    ManageAssetRow(
                        row = row,
                        onClick = { onOpenAsset(row.asset.id) },
                        onEnabledChange = { on -> setShown(row, on) },
                        modifier = Modifier
                            .onSizeChanged { rowHeight = it.height }
                            .zIndex(if (dragging) 1f else 0f)
                            .graphicsLayer { translationY = if (dragging) dragOffset else 0f },
                        reorder = if (!state.canReorder) null else ReorderControls(
                            onMoveUp = { vm.moveBy(row.asset, -1) },
                            onMoveDown = { vm.moveBy(row.asset, 1) },
                            dragHandle = { handle ->
                                handle.pointerInput(row.asset.id) {
                                    // Keying pointerInput on the asset id restarts gesture
                                    // detection if this slot gets a different asset. End and
                                    // cancel both call vm.endDrag before clearing the local state,
                                    // so the view model hears about every finished drag.
                                    detectDragGestures(
                                        onDragStart = {
                                            draggingId = row.asset.id
                                            dragOffset = 0f
                                        },
                                        onDragEnd = {
                                            vm.endDrag(row.asset.id)
                                            draggingId = null
                                            dragOffset = 0f
                                        },
                                        onDragCancel = {
                                            vm.endDrag(row.asset.id)
                                            draggingId = null
                                            dragOffset = 0f
                                        },
                                    ) { change, amount ->
                                        change.consume()
                                        // Movement accumulates here. If dragStep returns false,
                                        // nothing is rebased and the offset keeps growing. Only
                                        // one branch runs per event, so a jump of more than one
                                        // and a half rows takes several events to catch up.
                                        dragOffset += amount.y
                                        // One slot per half row travelled; the offset is rebased to
                                        // the new slot.
                                        if (dragOffset > rowHeight / 2f && vm.dragStep(row.asset.id, 1)) {
                                            // Example with rowHeight 120: after a 70px drag down,
                                            // 70 > 60 and dragStep succeeds, so the offset becomes
                                            // -50. The row's slot is now 120px lower, and 120 - 50
                                            // = 70 keeps it drawn exactly under the finger.
                                            dragOffset -= rowHeight
                                        } else if (dragOffset < -rowHeight / 2f && vm.dragStep(row.asset.id, -1)) {
                                            dragOffset += rowHeight
                                        }
                                    }
                                }
                            },
                        ),
                    )
                }
            }
            // Available rows come in groups, and all groups' rows sit under the one "available"
            // header. Their rows get no reorder controls.
            if (state.available.isNotEmpty()) {
                item(key = "available", content = availableSectionHeader)
                state.available.forEach { group ->
                    items(group.rows, key = { "av:" + it.asset.id }) { row ->
                        ManageAssetRow(
                            row = row,
                            onClick = { onOpenAsset(row.asset.id) },
                            onEnabledChange = { on -> setShown(row, on) },
                        )
                    }
                }
            }
            // The custom header is always shown. Its empty-state text appears only when
            // hasCustomTokens is false.
            item(key = "custom", content = customSectionHeader)
            if (!state.hasCustomTokens) {
                item(key = "customEmpty", content = customEmptyText)
            }
            items(state.custom, key = { "cu:" + it.asset.id }) { row ->
                ManageAssetRow(
                    row = row,
                    onClick = { onOpenAsset(row.asset.id) },
                    onEnabledChange = { on -> setShown(row, on) },
                )
            }
            // Tapping a detected token opens the add-custom flow with its network and contract
            // prefilled. Hiding it moves it to the hidden list and shows a toast.
            if (state.detected.isNotEmpty()) {
                item(key = "detected", content = detectedSection)
                items(state.detected, key = { "de:" + it.key }) { entry ->
                    DetectedRow(
                        entry = entry,
                        hidden = false,
                        onClick = { onAddCustomToken(entry.networkId, entry.contract) },
                        onToggleHidden = {
                            vm.hideDetected(entry)
                            toast(R.string.asset_detected_hidden_toast)
                        },
                    )
                }
            }
            // Hidden entries use the same row with hidden = true. Unhiding shows no toast.
            if (state.hiddenDetected.isNotEmpty()) {
                item(key = "hidden", content = hiddenSectionHeader)
                items(state.hiddenDetected, key = { "hd:" + it.key }) { entry ->
                    DetectedRow(
                        entry = entry,
                        hidden = true,
                        onClick = { onAddCustomToken(entry.networkId, entry.contract) },
                        onToggleHidden = { vm.unhideDetected(entry) },
                    )
                }
            }
            // The bottom button passes the current network filter and no contract, the same as the
            // top bar's add action.
            item(key = "addCustom") {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        stringResource(R.string.asset_manage_find_token_hint),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Icon, gap and label are supplied by addCustomButtonContent.
                    OutlinedButton(
                        onClick = { onAddCustomToken(state.networkFilter, null) },
                        content = addCustomButtonContent,
                    )
                }
            }
        }
    }
}

/**
 * Draws one asset row. A null reorder gives a row with no drag handle and no move accessibility
 * actions, as in the available and custom sections.
 */
@Composable
private fun ManageAssetRow(
    row: ManageRow,
    onClick: () -> Unit,
    onEnabledChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    reorder: ReorderControls? = null,
) {
    val asset = row.asset
    // The labels are read before ListItem because the semantics and Switch modifier lambdas below
    // are not composable.
    val moveUp = stringResource(R.string.a11y_move_up)
    val moveDown = stringResource(R.string.a11y_move_down)
    val showOnHome = stringResource(R.string.a11y_show_on_home)
    ListItem(
        modifier = modifier
            .clickable(onClick = onClick)
            .semantics {
                // Move up and move down give screen reader users a way to reorder without
                // dragging. Each action returns true to report that it was handled.
                if (reorder != null) {
                    customActions = listOf(
                        CustomAccessibilityAction(moveUp) { reorder.onMoveUp(); true },
                        CustomAccessibilityAction(moveDown) { reorder.onMoveDown(); true },
                    )
                }
            },
        leadingContent = { CurrencyIcon(asset) },
        headlineContent = { Text(asset.symbol, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Column {
                // Name and network share one line and are cut with an ellipsis, so long names
                // never add height to the row.
                Text(
                    "${asset.name} · ${asset.network.displayName}",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Badges are drawn only for custom assets, so a bridged non-custom asset shows no
                // badge in this list.
                if (asset.isCustom) AssetBadges(asset)
            }
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The switch is controlled by row.enabled alone, so it flips only once the view
                // model emits state with the new value.
                Switch(
                    checked = row.enabled,
                    onCheckedChange = onEnabledChange,
                    modifier = Modifier.semantics { contentDescription = showOnHome },
                )
                if (reorder != null) {
                    // reorder.dragHandle wraps this padded 32dp modifier, so the icon itself
                    // becomes the area that starts a drag.
                    Icon(
                        Icons.Rounded.DragHandle,
                        contentDescription = stringResource(R.string.a11y_reorder_asset),
                        modifier = reorder.dragHandle(Modifier.padding(start = 8.dp).size(32.dp)),
                    )
                }
            }
        },
    )
}

/**
 * Draws one detected token by contract. When entry.network is null, the leading icon is left out
 * and the raw networkId is shown instead of a display name.
 */
@Composable
private fun DetectedRow(
    entry: DetectedTokenEntry,
    hidden: Boolean,
    onClick: () -> Unit,
    onToggleHidden: () -> Unit,
) {
    // MiddleEllipsis keeps both the start and the end of a long contract visible.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = { entry.network?.let { NetworkIcon(it, size = 40.dp) } },
        headlineContent = { Text(entry.contract, maxLines = 1, overflow = TextOverflow.MiddleEllipsis) },
        supportingContent = { Text(entry.network?.displayName ?: entry.networkId) },
        trailingContent = {
            IconButton(onClick = onToggleHidden) {
                // The icon shows the action the tap performs: Visibility on hidden rows to show
                // them, VisibilityOff on shown rows to hide them.
                Icon(
                    if (hidden) Icons.Rounded.Visibility else Icons.Rounded.VisibilityOff,
                    contentDescription = stringResource(if (hidden) R.string.asset_show_on_home else R.string.asset_hide_from_home),
                )
            }
        },
    )
}

/**
 * Per-row ways to reorder an asset: explicit move up/down actions as an alternative to
 * dragging, and a modifier that turns an element into the drag handle.
 */
private class ReorderControls(
    val onMoveUp: () -> Unit,
    val onMoveDown: () -> Unit,
    val dragHandle: @Composable (Modifier) -> Modifier,
)

/**
 * Each of these vals holds one lambda instance that is reused on every recomposition.
 * stringResource runs inside the lambda, so text is looked up again whenever it composes.
 */
internal val addCustomTokenIcon: @Composable (() -> Unit) = @Composable {
                    Icon(
                        Icons.Rounded.Add,
                        contentDescription = stringResource(R.string.a11y_add_custom_token),
                    )
            }

internal val searchPlaceholderText: @Composable (() -> Unit) = @Composable {
                // One line with an ellipsis keeps a long placeholder from growing the search
                // field's height.
                Text(
                    stringResource(R.string.asset_manage_search_placeholder),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

internal val searchIcon: @Composable (() -> Unit) = @Composable {
                // A null description makes screen readers skip this icon as decorative.
                Icon(Icons.Rounded.Search, contentDescription = null)
            }

internal val clearSearchIcon: @Composable (() -> Unit) = @Composable {
                            // Unlike searchIcon, this icon carries a description so it is
                            // announced to screen readers.
                            Icon(
                                Icons.Rounded.Close,
                                contentDescription = stringResource(R.string.a11y_clear_search),
                            )
                    }

/**
 * Label for the chip that clears the network filter.
 */
internal val allNetworksText: @Composable () -> Unit = @Composable { Text(stringResource(R.string.asset_manage_all_networks)) }

/**
 * Headline and footer below label the hide-zero-balances ListItem.
 */
internal val hideZeroText: @Composable () -> Unit = @Composable { Text(stringResource(R.string.asset_manage_hide_zero)) }

internal val hideZeroFooterText: @Composable () -> Unit = @Composable { Text(stringResource(R.string.asset_manage_hide_zero_footer)) }

/**
 * The LazyItemScope receiver lets this be passed only as item content inside a lazy list.
 */
internal val availableSectionHeader: @Composable (LazyItemScope.() -> Unit) =
                        @Composable {
                            // All section headers here use the same 8dp top padding to space them
                            // from the rows above.
                            SectionHeader(
                                stringResource(R.string.asset_manage_section_available),
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }

/**
 * Shown above custom rows whether or not any custom token exists.
 */
internal val customSectionHeader: @Composable (LazyItemScope.() -> Unit) =
                        @Composable {
                            SectionHeader(
                                stringResource(R.string.asset_manage_section_custom),
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }

internal val customEmptyText: @Composable (LazyItemScope.() -> Unit) =
                        @Composable {
                            // Its 16.dp horizontal and 4.dp vertical padding match the detected
                            // banner's.
                            Text(
                                text = stringResource(R.string.asset_manage_custom_empty),
                                style =
                                    MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier =
                                    Modifier.padding(
                                        horizontal = 16.dp,
                                        vertical = 4.dp,
                                    ),
                            )
                        }

/**
 * Header plus warning banner, shown only while detected tokens exist.
 */
internal val detectedSection: @Composable (LazyItemScope.() -> Unit) =
                        @Composable {
                            // The top padding sits on the Column, so the header and banner keep no
                            // gap between them.
                            Column(
                                modifier =
                                    Modifier.padding(
                                        top = 8.dp,
                                    ),
                            ) {
                                SectionHeader(
                                    stringResource(
                                        R.string.asset_manage_section_detected,
                                    ),
                                )
                                // Both text arguments are Strings passed by position, so swapping
                                // them still compiles. Their order must follow Banner's parameter
                                // order, not the order they appear on screen.
                                Banner(
                                    stringResource(
                                        R.string.asset_detected_spam_body,
                                    ),
                                    Modifier.padding(
                                        horizontal = 16.dp,
                                        vertical = 4.dp,
                                    ),
                                    BannerTone.WARNING,
                                    stringResource(
                                        R.string.asset_detected_body,
                                    ),
                                )
                            }
                        }

/**
 * Heads the list of detected tokens the user has hidden.
 */
internal val hiddenSectionHeader: @Composable (LazyItemScope.() -> Unit) =
                                    @Composable {
                                        SectionHeader(
                                            stringResource(
                                                R.string.asset_detected_hidden_title,
                                            ),
                                            modifier = Modifier.padding(top = 8.dp),
                                        )
                                    }

internal val addCustomButtonContent: @Composable (RowScope.() -> Unit) =
            @Composable {
                // The description is null because the Text beside it already names the action, so
                // a screen reader does not announce it twice.
                Icon(Icons.Rounded.Add, contentDescription = null)
                // The RowScope receiver lays the icon, this 8.dp gap and the label out side by
                // side.
                Spacer(Modifier.width(8.dp))
                // The text label that names the button's action beside the undescribed icon.
                Text(stringResource(R.string.asset_manage_add_custom))
            }
