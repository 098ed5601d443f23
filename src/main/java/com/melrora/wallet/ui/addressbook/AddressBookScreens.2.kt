package com.melrora.wallet.ui.addressbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.exceptBottom
import com.melrora.wallet.ui.components.BackTopAppBar
import com.melrora.wallet.ui.components.EmptyState
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top bar with back navigation and an add action that appears once the list has loaded.
 */
@Composable
private fun addressBookTopBar(
    onBack: () -> Unit,
    onAdd: () -> Unit,
    state: State<AddressBookUiState>,
) {
    BackTopAppBar(
        title = stringResource(R.string.settings_address_book_title),
        onBack = onBack,
        actions = {
            if (addressBookState(state).loaded) {
                IconButton(
                    onClick = onAdd,
                ) {
                    Icon(Icons.Rounded.PersonAdd, contentDescription = stringResource(R.string.settings_address_book_add))
                }
            }
        },
    )
}

// Shows the failure, loading, empty or list state of the address book.
@Composable
private fun addressBookContent(
    viewModel: AddressBookViewModel,
    locale: Locale,
    listState: LazyListState,
    onEdit: (AddressBookEntry) -> Unit,
    selectedEntryId: String?,
    state: State<AddressBookUiState>,
    onAdd: () -> Unit,
    searchFocus: FocusRequester,
    confirmDelete: MutableState<AddressBookEntry?>,
    padding: PaddingValues,
) {
    val uiState = addressBookState(state)

    val contentModifier = Modifier
        .fillMaxSize()
        .padding(padding)

    // Order matters: a failed load is checked before the loaded flag, so the retry screen wins
    // over the spinner. The empty and list branches are reached only once loading has finished.
    when {
        uiState.loadFailed -> {
            EmptyState(
                icon = Icons.Rounded.ErrorOutline,
                title = stringResource(R.string.error_title),
                body = stringResource(R.string.settings_address_book_error_load),
                modifier = contentModifier,
                actionLabel = stringResource(R.string.common_retry),
                onAction = remember(viewModel) { viewModel::retryLoad },
            )
        }

        !uiState.loaded -> {
            Box(
                modifier = contentModifier,
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }

        uiState.entries.isEmpty() -> {
            // Empty book: the add prompt sits at the top, with the privacy note below it.
            Column(
                modifier = contentModifier.contentWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                EmptyState(
                    icon = Icons.Rounded.Contacts,
                    title = stringResource(R.string.settings_address_book_empty_title),
                    body = stringResource(R.string.settings_address_book_empty_body),
                    actionLabel = stringResource(R.string.settings_address_book_add),
                    onAction = onAdd,
                )
                PrivacyNote()
            }
        }

        else -> {
            val query = viewModel.query
            // Filtering reruns only when the entries, the query or the locale change, not on every
            // recomposition.
            val results = remember(uiState.entries, query, locale) {
                AddressBookDisplay.filter(uiState.entries, query, locale)
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding.exceptBottom())
                    .contentWidth()
                    .testTag("address_book_list"),
                state = listState,
                contentPadding = PaddingValues(bottom = padding.calculateBottomPadding()),
            ) {
                addressBookListContent(
                    results = results,
                    query = query,
                    viewModel = viewModel,
                    searchFocus = searchFocus,
                    onEdit = onEdit,
                    selectedEntryId = selectedEntryId,
                    confirmDelete = confirmDelete,
                )
            }
        }
    }
}

/**
 * Reading state.value from a composable makes the caller recompose whenever the UI state changes.
 */
private fun addressBookState(state: State<AddressBookUiState>): AddressBookUiState {
    return state.value
}

// Scrolls the list back to the top and moves focus to the search field.
private fun focusSearch(scope: CoroutineScope, listState: LazyListState, searchFocus: FocusRequester) {
    scope.launch {
        // Item 0 is the search field. Scrolling first brings it into composition so the focus
        // request has an attached field to land on.
        listState.animateScrollToItem(0)
        searchFocus.requestFocus()
    }
}

/**
 * Emits the search field first, then either a no-results item or one row per entry.
 */
private fun LazyListScope.addressBookListContent(results: List<AddressBookEntry>, query: String, viewModel: AddressBookViewModel, searchFocus: FocusRequester, onEdit: (AddressBookEntry) -> Unit, selectedEntryId: String?, confirmDelete: MutableState<AddressBookEntry?>) {
    item(key = "address_book_search") {

            OutlinedTextField(
                value = query,
                onValueChange = viewModel::updateSearchQuery,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .focusRequester(searchFocus)
                    .testTag("address_book_search"),
                singleLine = true,
                label = { Text(stringResource(R.string.settings_address_book_search_placeholder)) },
                leadingIcon = {
                    Icon(Icons.Rounded.Search, contentDescription = null)
                },
            )
    }

    // With no matches the search field stays in place so the query can still be edited. Returning
    // here skips the entry rows.
    if (results.isEmpty()) {
        item(key = "address_book_no_results") {

                EmptyState(
                    icon = Icons.Rounded.Search,
                    title = stringResource(R.string.settings_address_book_empty_title),
                    body = stringResource(R.string.settings_address_book_no_results),
                )
        }
        return
    }

    items(
        items = results,
        key = { entry -> entry.id },
    ) { entry ->
        val feedback = addressBookFeedback(entry.address)
        ListItem(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("address_book_entry_${entry.id}"),
            colors = if (entry.id == selectedEntryId) {
                ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
            } else {
                ListItemDefaults.colors()
            },
            overlineContent = {
                SearchHighlightedText(
                    text = entry.groupName ?: entry.folder ?: "",
                    query = query,
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            headlineContent = {
                SearchHighlightedText(
                    text = entry.label,
                    query = query,
                    style = MaterialTheme.typography.titleMedium,
                )
            },
            leadingContent = {
                CoinLeading(
                    coinName = entry.coinName,
                    coinCode = entry.coinCode,
                    coinIconUrl = entry.coinIconUrl,
                )
            },
            supportingContent = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Highlighting matches against the abbreviated address shown, not the full
                    // address.
                    SearchHighlightedText(
                        text = AddressBookDisplay.abbreviateAddress(entry.address),
                        query = query,
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    )
                    // A null or blank memo adds no line at all.
                    entry.memo.takeUnless { it.isNullOrBlank() }?.let { memo ->
                        SearchHighlightedText(
                            text = memo,
                            query = query,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                        )
                    }
                }
            },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The chip only shows status and is never clickable. Because it is disabled,
                    // its colours are set through the disabled slots, with a 16% tint of the
                    // feedback colour behind the label.
                    AssistChip(
                        onClick = {},
                        enabled = false,
                        label = { Text(feedback.label) },
                        colors = AssistChipDefaults.assistChipColors(
                            disabledContainerColor = feedback.color.copy(alpha = 0.16f),
                            disabledLabelColor = feedback.color,
                        ),
                        border = null,
                    )
                    IconButton(
                        onClick = { onEdit(entry) },
                        modifier = Modifier.testTag("address_book_edit_${entry.id}"),
                    ) {
                        Icon(Icons.Rounded.Edit, contentDescription = stringResource(R.string.common_edit))
                    }
                    IconButton(
                        onClick = { confirmDelete.value = entry },
                        modifier = Modifier.testTag("address_book_delete_${entry.id}"),
                    ) {
                        Icon(Icons.Rounded.Delete, contentDescription = stringResource(R.string.settings_address_book_delete))
                    }
                }
            },
        )
        Divider()
    }
}
