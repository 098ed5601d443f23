/*
 * Shows a searchable list of wallet holdings in a modal bottom sheet and reports the asset the
 * user picks. AssetPickerSheet supplies the sheet and hosts AssetPickerContent. The content keeps
 * the search query in saveable state and passes it, with the holdings, to filterHoldings on each
 * recomposition. It then shows either a keyed LazyColumn of AssetPickerItem rows or an EmptyState.
 * A tapped row calls onPick with its holding's asset, and pickable only enables or disables rows.
 * The sheet does not hide itself on a pick, so closing it is left to the caller's onPick and
 * onDismiss.
 */
package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.melrora.wallet.R
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.session.Holding
import com.melrora.wallet.ui.adaptive.rememberSheetPlacement

// Pure search predicate: matches name, symbol, network or token standard, ignoring case.
internal fun filterHoldings(holdings: List<Holding>, query: String): List<Holding> {
    // The query is trimmed, so surrounding spaces don't affect matching: "  eth " is searched as
    // "eth", and a query of only spaces counts as empty.
    val q = query.trim()
    // An empty query returns the input list itself, unfiltered.
    if (q.isEmpty()) return holdings

    // A holding is kept if any one field contains the query as a substring. listOfNotNull drops
    // null fields before the check. For example, "Eth" matches a symbol of "ETH" because case is
    // ignored. The filter keeps the order of the input list.
    return holdings.filter { h ->
        listOfNotNull(h.asset.name, h.asset.symbol, h.asset.network.displayName, h.asset.tokenStandard)
            .any { it.contains(q, ignoreCase = true) }
    }
}

/**
 * The asset-picker contents (heading + search field + list/empty state), without the sheet chrome.
 * Hosted by [AssetPickerSheet].
 *
 * By default every row is pickable; [pickable] decides per holding.
 */
@Composable
fun AssetPickerContent(
    holdings: List<Holding>,
    fiat: FiatCurrency,
    hidden: Boolean,
    onPick: (Asset) -> Unit,
    modifier: Modifier = Modifier,
    title: String = stringResource(R.string.common_select_asset),
    pickable: (Holding) -> Boolean = { true },
) {
    // rememberSaveable keeps the search query across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }

    // The filtered list is not remembered, so it is recomputed from the current holdings and query
    // on every recomposition.
    val filtered = filterHoldings(holdings, query)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("asset_picker"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Marked as a heading for accessibility services.
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .semantics { heading() },
        )

        // Each keystroke writes into query, which recomposes the content and refilters the list.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            // Drawn above the list that follows it.
            modifier = Modifier
                .zIndex(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            placeholder = {
                Text(stringResource(R.string.common_search_assets), maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // The clear button only appears while the query is non-empty. Resetting the
                    // query to "" hits the empty-query branch of filterHoldings and brings back
                    // the full list.
                    IconButton(onClick = { query = "" }) {
                        Icon(Icons.Rounded.Close, stringResource(R.string.a11y_clear_text))
                    }
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            shape = CircleShape,
        )

        // The no-results state also shows when holdings itself is empty, even with no query typed.
        // In that case the trimmed query passed to the body string is empty.
        if (filtered.isEmpty()) {
            EmptyState(
                icon = Icons.Rounded.SearchOff,
                title = stringResource(R.string.common_no_results_title),
                body = stringResource(R.string.common_no_results_body, query.trim()),
            )
        } else {
            LazyColumn {
                // Keying rows by asset.id keeps each row's identity stable as the filter adds and
                // removes rows. LazyColumn requires unique keys, so holdings must not repeat an
                // asset id.
                items(filtered, key = { it.asset.id }) { h ->
                    AssetPickerItem(h, fiat, hidden, onPick, pickable)
                }
            }
        }
    }
}

/** One holding row of the picker; a row [pickable] refuses is shown disabled. */
@Composable
private fun AssetPickerItem(
    h: Holding,
    fiat: FiatCurrency,
    hidden: Boolean,
    onPick: (Asset) -> Unit,
    pickable: (Holding) -> Boolean,
) {
    // A holding that pickable refuses still appears in the list, with enabled set to false. Its
    // onClick is still wired to pass h.asset.
    AssetListItem(h, fiat, hidden, onClick = { onPick(h.asset) }, enabled = pickable(h))
}

/**
 * ModalBottomSheet and its sheet state are experimental Material 3 APIs, so they need this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssetPickerSheet(
    holdings: List<Holding>,
    fiat: FiatCurrency,
    hidden: Boolean,
    onPick: (Asset) -> Unit,
    onDismiss: () -> Unit,
    title: String = stringResource(R.string.common_select_asset),
    pickable: (Holding) -> Boolean = { true },
) {
    // skipPartiallyExpanded = true opens the sheet fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The placement supplies both the sheet's modifier and its maximum width.
    val placement = rememberSheetPlacement()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = placement.modifier,
        sheetMaxWidth = placement.maxWidth,
        dragHandle = { SheetDragHandle() },
    ) {
        // The content gets zIndex(-1f) and 16dp of bottom padding. The title and pickable are
        // passed on unchanged.
        AssetPickerContent(
            holdings = holdings,
            fiat = fiat,
            hidden = hidden,
            onPick = onPick,
            modifier = Modifier
                .zIndex(-1f)
                .padding(bottom = 16.dp),
            title = title,
            pickable = pickable,
        )
    }
}
