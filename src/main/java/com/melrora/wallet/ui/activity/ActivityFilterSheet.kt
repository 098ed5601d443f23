/*
 * Builds the activity filter controls: a compact button whose styling and spoken description show
 * whether a filter is active, a chip that shows the active filter and clears it when tapped, and a
 * bottom-sheet picker. The sheet receives the current filter and the available options. It runs
 * the typed query through ActivityFilterSearch, then lists either the matching networks and assets
 * or the full set. Choosing a row reports the choice first, then hides the sheet, and only then
 * calls the dismiss callback. The query and the searching flag survive configuration changes. The
 * sheet and its rows share the private icon and header composables defined at the end.
 */
package com.melrora.wallet.ui.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.melrora.wallet.R
import com.melrora.wallet.ui.components.SheetDragHandle
import com.melrora.wallet.ui.adaptive.rememberSheetPlacement
import com.melrora.wallet.ui.components.CurrencyIcon
import com.melrora.wallet.ui.components.EmptyState
import com.melrora.wallet.ui.components.NetworkIcon
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * The compact filter control. A [FilledTonalIconButton] when an active filter [label] is given, a
 * plain [IconButton] otherwise; the content description names the active filter, or "All".
 */
@Composable
fun ActivityFilterButton(
    label: String?,
    onClick: () -> Unit,
) {
    // When label is null, the "All" string becomes the format argument, so a filter named
    // "Ethereum" is read as the filter description with "Ethereum", and no filter is read with
    // "All".
    val description = stringResource(
        R.string.a11y_activity_filter,
        label ?: stringResource(R.string.activity_filter_all),
    )
    val modifier = Modifier.testTag("activity_filter")
    // The filled tonal style marks an active filter. Both branches use the same test tag, so tests
    // find one "activity_filter" node either way.
    if (label != null) {
        FilledTonalIconButton(onClick = onClick, modifier = modifier) {
            Icon(Icons.Rounded.FilterList, contentDescription = description)
        }
    } else {
        IconButton(onClick = onClick, modifier = modifier) {
            Icon(Icons.Rounded.FilterList, contentDescription = description)
        }
    }
}

/**
 * The dismissible chip for an active [filter]: labeled with [label], preceded by the picked
 * network's / asset's own [NetworkIcon] / [CurrencyIcon] (`ActivityFilter` holds only ids, so this
 * resolves them back via [options]); tapping it calls [onClear]. [ActivityFilter.All] has no
 * leading icon.
 */
@Composable
fun ActivityFilterChip(
    filter: ActivityFilter,
    options: ActivityFilterOptions,
    label: String,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used as the custom click label in semantics, so accessibility services describe the tap as
    // clearing the filter.
    val clearLabel = stringResource(R.string.activity_filter_clear)
    val iconSize = AssistChipDefaults.IconSize
    AssistChip(
        onClick = onClear,
        label = { Text(text = label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = modifier
            .testTag("activity_filter_chip")
            .semantics { onClick(clearLabel) { onClear(); true } },
        leadingIcon = when (filter) {
            // When options cannot resolve the id, the ?.let yields null. The chip then shows only
            // its label with no leading icon, rather than failing.
            ActivityFilter.All -> null
            is ActivityFilter.ByNetwork -> options.network(filter.networkId)?.let { network -> { NetworkIcon(network, iconSize) } }
            is ActivityFilter.ByAsset -> options.asset(filter.assetId)?.let { asset -> { CurrencyIcon(asset = asset, size = iconSize) } }
        },
        trailingIcon = { Icon(Icons.Rounded.Close, contentDescription = null, modifier = Modifier.size(iconSize)) },
        colors = AssistChipDefaults.assistChipColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            labelColor = MaterialTheme.colorScheme.onSecondaryContainer,
            trailingIconContentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ),
        border = null,
    )
}

/**
 * The filter picker: a modal bottom sheet with a title, a search field and a single-select list of
 * networks and assets. Tapping an option applies it via [onSelect], hides the sheet and then calls
 * [onDismiss]. Pressing the search action picks the only remaining result, if there is exactly one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityFilterSheet(
    filter: ActivityFilter,
    options: ActivityFilterOptions,
    onSelect: (ActivityFilter) -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the partially expanded state opens the sheet fully, and hide() goes straight to
    // hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Lets pick() run the suspending hide() from a click handler outside composition.
    val scope = rememberCoroutineScope()

    // Saved across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // Becomes true when the search field first gains focus. Nothing in this composable sets it
    // back to false, so the column stays full height for the rest of the sheet's life, including
    // after rotation.
    var searching by rememberSaveable { mutableStateOf(false) }
    // Recomputed only when the query or the options change. The code below treats null as no
    // active search: it then shows the "All" row and every option.
    val results = remember(query, options) { ActivityFilterSearch.search(query, options) }

    // The effect below is keyed on this state object, so it starts once and keeps collecting for
    // as long as the sheet is composed.
    val listState = rememberLazyListState()
    // snapshotFlow emits only when the word list differs from its previous value. An edit that
    // leaves ActivityFilterSearch.words(query) unchanged does not move the list.
    LaunchedEffect(listState) {
        // Scroll back to the top whenever the search words change; the initial emission is skipped.
        snapshotFlow { ActivityFilterSearch.words(query) }
            .drop(1)
            .collect { listState.scrollToItem(0) }
    }

    // Without search results the full inventory is shown.
    val visibleNetworks = results?.networks ?: options.networks
    // If results is non-null but a section is empty, that section is hidden below; null falls back
    // to the full option list.
    val visibleAssets = results?.assets ?: options.assets
    // Supplies both the sheet modifier and its maximum width for the current window size.
    val sheetPlacement = rememberSheetPlacement()
    // Matches the row container colour in FilterOptionRow, so each currency icon ring blends into
    // its row.
    val groupedSurface = MaterialTheme.colorScheme.surfaceContainerLow

    // onSelect runs before the hide animation starts. invokeOnCompletion also fires if the hide
    // job is cancelled, so the caller receives onDismiss either way.
    fun pick(choice: ActivityFilter) {
        onSelect(choice)
        scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
    }

    // Swipe-down, scrim taps and back presses go straight to onDismiss without calling onSelect,
    // leaving the filter unchanged.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = sheetPlacement.modifier,
        sheetState = sheetState,
        sheetMaxWidth = sheetPlacement.maxWidth,
        dragHandle = dragHandle,
    ) {
        // The keyboard controller of the sheet's own window; null where none is available.
        val keyboard = LocalSoftwareKeyboardController.current
        // Read here in composable scope because the semantics block on the field is not composable
        // and cannot call stringResource itself.
        val placeholder = stringResource(R.string.activity_filter_search_placeholder)
        // zIndex -1 on the column and 1 on the search field set the drawing order within the sheet
        // content.
        Column(
            modifier = Modifier
                .zIndex(-1f)
                .fillMaxWidth()
                // Full height while searching, content-sized otherwise.
                .then(if (searching) Modifier.fillMaxHeight() else Modifier)
                .navigationBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Marked as a heading so screen readers can jump between the title and the section
            // headers.
            Text(
                text = stringResource(R.string.activity_filter_title),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .semantics { heading() },
            )
            // Every edit updates query, which recomputes results and may trigger the scroll-to-top
            // effect.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                placeholder = { Text(text = placeholder, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                leadingIcon = searchIcon,
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Clearing sets query to empty, so the full lists and the "All" row
                        // return, provided search treats an empty query as null.
                        IconButton(onClick = { query = "" }, content = clearSearchIcon)
                    }
                },
                // The search action picks the result when exactly one option is left; it always
                // hides the keyboard.
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        keyboard?.hide()
                        results?.single?.let { pick(it) }
                    },
                ),
                shape = CircleShape,
                modifier = Modifier
                    .zIndex(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .onFocusChanged { if (it.isFocused) searching = true }
                    // Once text is typed the placeholder is no longer shown, so it becomes the
                    // field's description.
                    .semantics { if (query.isNotEmpty()) contentDescription = placeholder }
                    .testTag("activity_filter_search"),
            )

            // Filtered-empty: the shared EmptyState under the search bar, naming the trimmed query.
            if (results != null && results.isEmpty) {
                // Shown when a search produced no matches at all. The query is trimmed, so "  xyz
                // " is reported as "xyz".
                EmptyState(
                    icon = Icons.Rounded.SearchOff,
                    title = stringResource(R.string.common_no_results_title),
                    body = stringResource(R.string.activity_filter_no_results, query.trim()),
                )
                // Leaves the Column early, so neither the list nor the "All" row is composed while
                // there are no matches.
                return@Column
            }
            // selectableGroup groups the radio-role rows so assistive technologies treat them as
            // one single-choice set.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxWidth()
                    .selectableGroup()
                    .testTag("activity_filter_sheet"),
            ) {
                // The "All" choice appears only while no search is active; matching results never
                // include it.
                if (results == null) item(key = "all") {
                    FilterOptionRow(
                        selected = filter == ActivityFilter.All,
                        onClick = { pick(ActivityFilter.All) },
                        headline = stringResource(R.string.activity_filter_all),
                        leading = { Icon(Icons.Rounded.FilterList, contentDescription = null) },
                    )
                }
                // The section header is emitted only when there are networks to list, so an empty
                // section leaves no orphan header.
                if (visibleNetworks.isNotEmpty()) {
                    item(key = "networksHeader") {
                        SectionHeader(stringResource(R.string.activity_filter_networks))
                    }
                    // The "network:" and "asset:" prefixes keep LazyColumn keys unique even when a
                    // network and an asset share the same id.
                    items(visibleNetworks, key = { "network:${it.id}" }) { network ->
                        FilterOptionRow(
                            selected = filter == ActivityFilter.ByNetwork(network.id),
                            onClick = { pick(ActivityFilter.ByNetwork(network.id)) },
                            headline = network.displayName,
                            leading = { NetworkIcon(network, modifier = Modifier.size(32.dp)) },
                        )
                    }
                }
                if (visibleAssets.isNotEmpty()) {
                    item(key = "assetsHeader") {
                        SectionHeader(stringResource(R.string.activity_filter_assets))
                    }
                    // Each asset row shows its network name as supporting text, so assets with the
                    // same symbol on different networks can be told apart.
                    items(visibleAssets, key = { "asset:${it.id}" }) { asset ->
                        FilterOptionRow(
                            selected = filter == ActivityFilter.ByAsset(asset.id),
                            onClick = { pick(ActivityFilter.ByAsset(asset.id)) },
                            headline = asset.symbol,
                            supporting = asset.network.displayName,
                            leading = { CurrencyIcon(asset = asset, ringColor = groupedSurface) },
                        )
                    }
                }
            }
        }
    }
}

/** Section header inside the filter list. */
@Composable
private fun SectionHeader(text: String) {
    // Uses the same 24.dp horizontal inset as the sheet title, with extra top space to separate
    // sections.
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 4.dp)
            .semantics { heading() },
    )
}

/** One selectable row in the filter list: full-row radio tap target, a check mark when selected. */
@Composable
private fun FilterOptionRow(
    selected: Boolean,
    onClick: () -> Unit,
    headline: String,
    leading: @Composable () -> Unit,
    supporting: String? = null,
) {
    // The whole row is the tap target and is announced as a radio button, so the check mark needs
    // no description of its own.
    val rowModifier = Modifier.selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
    // Same surface colour as groupedSurface in ActivityFilterSheet, which currency icons use as
    // their ring colour.
    val rowColors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
    ListItem(
        headlineContent = { Text(text = headline, style = MaterialTheme.typography.titleMedium) },
        modifier = rowModifier,
        supportingContent = supporting?.let { text -> { Text(text = text) } },
        leadingContent = leading,
        trailingContent = if (selected) checkIcon else null,
        colors = rowColors,
    )
}

// Static composable content of the filter sheet.
private val dragHandle: @Composable () -> Unit = @Composable {
    // Defined once at top level, so the same lambda instance is passed on every recomposition.
    SheetDragHandle()
}

/**
 * Decorative: the placeholder, or the content description once text is typed, already names the
 * field.
 */
private val searchIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Rounded.Search, null)
}

/**
 * Needs a description because it is the only content of the clear button.
 */
private val clearSearchIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Rounded.Close,
        stringResource(R.string.a11y_clear_search),
    )
}

/**
 * No description, since the row's selectable semantics already report the selected state.
 */
private val checkIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Rounded.Check,
        null,
        tint = MaterialTheme.colorScheme.onSurface,
    )
}
