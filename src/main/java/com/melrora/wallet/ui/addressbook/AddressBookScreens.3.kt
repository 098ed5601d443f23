package com.melrora.wallet.ui.addressbook

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.ui.common.Dimens
import com.melrora.wallet.ui.components.EmptyState

// Lazy-list content for the address book screen, the search item, the delete confirmation
// action and the privacy note.
@Composable
private fun LazyItemScope.addressBookSearchItem(query: String, viewModel: AddressBookViewModel, searchFocus: FocusRequester) {
    // Remembering the bound reference keeps one lambda instance across recompositions, so the
    // field isn't handed a new callback on every keystroke; it is rebuilt only when viewModel
    // changes.
    val onQueryChange = remember(viewModel) { viewModel::onQueryChanged }
    val margin = Dimens.margin
    AddressBookSearchField(
        query = query,
        onQueryChange = onQueryChange,
        modifier = Modifier.padding(horizontal = margin, vertical = 8.dp).focusRequester(searchFocus)
    )
}

private fun LazyListScope.addressBookListContent(results: List<AddressBookEntry>, query: String, viewModel: AddressBookViewModel, searchFocus: FocusRequester, onEdit: (AddressBookEntry) -> Unit, selectedEntryId: String?, confirmDelete: MutableState<AddressBookEntry?>) {
    item(key = "search") { addressBookSearchItem(query, viewModel, searchFocus) }
    // The query is trimmed for display only; " ab " shows as "ab".
    if (results.isEmpty()) item(key = "no_results") { EmptyState(imageVector = Icons.Rounded.SearchOff, title = stringResource(R.string.common_no_results_title), detail = stringResource(R.string.settings_address_book_no_results, query.trim())) }
    // Each entry id becomes a lazy-list key, so ids must be unique and must not equal "search",
    // "no_results" or "privacy"; a duplicate key makes the list throw.
    items(count = results.size, key = { index -> results[index].id }) { index ->
        val entry = results[index]
        // Delete only records the pending entry for confirmation; nothing is removed until
        // onDeleteConfirmed runs.
        AddressBookRow(entry = entry, selected = entry.id == selectedEntryId, onEdit = { onEdit(entry) }, onDelete = { confirmDelete.value = entry })
    }
    item(key = "privacy") { PrivacyNote() }
}

// Clears the pending delete confirmation, then deletes the entry.
private fun onDeleteConfirmed(viewModel: AddressBookViewModel, entry: AddressBookEntry, confirmDelete: MutableState<AddressBookEntry?>) {
    // Cleared first, so the confirmation is dismissed even if delete throws.
    confirmDelete.value = null
    viewModel.delete(entry)
}

@Composable
private fun PrivacyNote() {
    val text = stringResource(R.string.settings_address_book_privacy_note)
    val bodySmall = MaterialTheme.typography.bodySmall
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val margin = Dimens.margin
    Text(
        text = text,
        style = bodySmall,
        color = onSurfaceVariant,
        modifier = Modifier.fillMaxWidth().padding(horizontal = margin, vertical = 16.dp)
    )
}
