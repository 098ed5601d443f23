/*
 * Builds two Compose screens: the address book list and a form for adding or editing one entry.
 * AddressBookScreen gets an AddressBookViewModel from the app container, collects its state and
 * hands it to a top bar, a content switch (failure, loading, empty, list) and a delete dialog.
 * Notices from that view model become snackbars, and a deletion notice offers undo.
 * AddressBookFormScreen gets an AddressBookFormViewModel keyed by entry id, draws the fields, and
 * reports saved or deleted outcomes to its caller through onDone as a String built by
 * AddressBookFormResult. Each one-shot signal (formResult, notice, outcome, writeFailed) is
 * acknowledged to its owner before it is acted on, so that a recomposition does not replay it.
 */
package com.melrora.wallet.ui.addressbook

import android.content.Context
import android.icu.text.ListFormatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import android.content.res.Resources
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melrora.wallet.R
import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.kit.addressbook.AddressBookRules
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.ui.adaptive.KeyboardShortcut
import com.melrora.wallet.ui.adaptive.ShortcutAction
import com.melrora.wallet.ui.common.Dimens
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.addressBookErrors
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.exceptBottom
import com.melrora.wallet.ui.components.AddressFieldActions
import com.melrora.wallet.ui.components.BackTopAppBar
import com.melrora.wallet.ui.components.EmptyState
import com.melrora.wallet.ui.components.FlowScaffold
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.components.listItemContainer
import com.melrora.wallet.ui.send.MemoField
import com.melrora.wallet.ui.theme.MelroraTheme
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Address book screen: wires the view model, the search shortcut, form result handling,
// notices, the scaffold and the delete confirmation dialog.
@Composable
fun AddressBookScreen(
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (AddressBookEntry) -> Unit,
    formResult: String?,
    onFormResultShown: () -> Unit,
    selectedEntryId: String? = null,
) {
    // checkNotNull throws IllegalStateException if no ViewModelStoreOwner is provided. viewModel()
    // returns the instance already stored in that owner, so the same view model outlives
    // recompositions of this screen.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    val container = LocalAppContainer.current
    val viewModel: AddressBookViewModel =
        viewModel(
            viewModelStoreOwner = owner,
            factory =
                viewModelFactory {
                    // The initializer runs only when the owner's store has no AddressBookViewModel
                    // yet, and it reads container.addressBook at that moment.
                    initializer { AddressBookViewModel(container.addressBook) }
                },
        )
    // Collection runs only while the lifecycle is at least STARTED. The State object itself, not
    // its value, goes to the top bar and content so that they read it where they need it.
    val addressBookState = viewModel.state.collectAsStateWithLifecycle()
    val locale = currentLocale()
    val resources = LocalResources.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Holds the entry waiting for delete confirmation. Null means no dialog is shown, and a
    // non-null value opens DeleteEntryDialog below.
    val pendingDelete = remember { mutableStateOf<AddressBookEntry?>(null) }
    val listState = rememberLazyListState()
    val searchFocus = remember { FocusRequester() }

    // The shortcut is enabled only when the list is loaded and has at least one entry. That is the
    // only case in which addressBookContent composes the LazyColumn whose first item holds the
    // field attached to searchFocus.
    KeyboardShortcut(
        action = ShortcutAction.SEARCH,
        enabled = addressBookState.value.loaded && addressBookState.value.entries.isNotEmpty(),
    ) {
        // This runs in the screen's coroutine scope because a shortcut callback is not a
        // composable and cannot suspend.
        scope.launch {
            // The search item has key "search" and always sits at index 0. Scrolling there first
            // composes it, so requestFocus finds an attached field even when the user has scrolled
            // far down the list.
            listState.animateScrollToItem(0)
            searchFocus.requestFocus()
        }
    }

    // The effect restarts whenever formResult changes. A null value does nothing, and a non-null
    // value is reported as seen to the caller before the view model handles it.
    LaunchedEffect(formResult) {
        formResult?.let {
            onFormResultShown()
            viewModel.onFormResult(it)
        }
    }

    // Read here so that the effect below is keyed on the current notice value.
    val notice = addressBookState.value.notice
    // onNoticeShown runs first so that the view model stops offering this notice. The snackbar is
    // launched in the screen scope, not the effect's scope, because the notice changing would
    // cancel this effect and would otherwise cut off a snackbar still waiting for undo.
    LaunchedEffect(notice) {
        if (notice == null) return@LaunchedEffect
        viewModel.onNoticeShown()
        scope.launch {
            snackbarHostState.showAddressBookNotice(
                notice = notice,
                resources = resources,
                viewModel = viewModel,
            )
        }
    }

    // The top bar and the content receive the State object. The snackbar host shows the notices
    // launched above.
    Scaffold(
        topBar = {
            addressBookTopBar(onBack, onAdd, addressBookState)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        addressBookContent(viewModel, locale, listState, onEdit, selectedEntryId, addressBookState, onAdd, searchFocus, pendingDelete, padding)
    }

    // The dialog exists only while pendingDelete holds an entry. Clearing the value removes the
    // dialog on the next composition.
    pendingDelete.value?.let { deletingEntry ->
        DeleteEntryDialog(
            entry = deletingEntry,
            onConfirm = remember(viewModel, deletingEntry) {
                {
                    // Deletes first and then clears the pending entry, so the dialog closes only
                    // after the view model was asked to remove the entry. The remember keys
                    // rebuild this lambda when the entry changes.
                    viewModel.delete(deletingEntry)
                    pendingDelete.value = null
                }
            },
            onDismiss = remember { { pendingDelete.value = null } },
        )
    }
}

/** Shows [notice]; a deletion offers undo, which puts the entry back through [viewModel]. */
private suspend fun SnackbarHostState.showAddressBookNotice(
    notice: AddressBookNotice,
    resources: Resources,
    viewModel: AddressBookViewModel,
) {
    // Saved includes the entry name in its message, and SaveFailed uses a fixed message. Only
    // Deleted offers an action.
    when (notice) {
        is AddressBookNotice.Saved -> showSnackbar(resources.getString(R.string.settings_address_book_saved, notice.name))
        AddressBookNotice.SaveFailed -> showSnackbar(resources.getString(R.string.settings_address_book_error_save))
        is AddressBookNotice.Deleted -> {
            // showSnackbar suspends until the snackbar is dismissed, times out or its action is
            // tapped. The Long duration leaves more time to tap undo.
            val result = showSnackbar(
                resources.getString(R.string.settings_address_book_deleted),
                actionLabel = resources.getString(R.string.common_undo),
                duration = SnackbarDuration.Long,
            )
            // Restores the copy of the entry carried by the notice, because the list no longer
            // holds it after the delete.
            if (result == SnackbarResult.ActionPerformed) viewModel.restore(notice.entry)
        }
    }
}

/**
 * A null clipboard read shows clipboardEmpty in a snackbar, launched on scope because showSnackbar
 * suspends. Any other text, including blank text, goes to onAddressPasted unchanged.
 */
private fun onPasteClicked(context: android.content.Context, scope: kotlinx.coroutines.CoroutineScope, viewModel: AddressBookFormViewModel, snackbar: SnackbarHostState, clipboardEmpty: String) {

    val pasted = com.melrora.wallet.ui.common.readClipboardText(context);
    if ((pasted == null)) {
        scope.launch {
            snackbar.showSnackbar(clipboardEmpty);
        };
    } else {
        viewModel.onAddressPasted(pasted);
    }

}

/**
 * Used by the form screen. It closes the confirmation dialog before asking the view model to
 * delete the entry being edited.
 */
private fun onDeleteConfirmed(viewModel: AddressBookFormViewModel, confirmDelete: androidx.compose.runtime.MutableState<Boolean>) {

    confirmDelete.value = false;
    viewModel.delete();
}

@Composable
private fun NameField(value: String, onChange: (String) -> Unit, error: String?) {

    val locale = currentLocale();
    // The counter measures the normalized name with AddressBookRules.length, not value.length, so
    // it can differ from the raw character count of what was typed.
    val length = AddressBookRules.length(AddressBookRules.normalizeName(value));

    // One locale integer formatter is used for both the count and the limit, so both halves use
    // the same digits and grouping.
    val numberFormat = NumberFormat.getIntegerInstance(locale);

    val nameCount = numberFormat.format(length);

    // The shown limit comes from AddressBookRules.
    val nameLimit = numberFormat.format(AddressBookRules.NAME_MAX_LENGTH);

    // Capitalizes words and moves to the next field on the IME action. isError follows whether an
    // error message was passed in.
    OutlinedTextField(value = value, onValueChange = onChange, label = {
        Text(stringResource(R.string.settings_address_book_field_name))
    }, placeholder = {
        Text(stringResource(R.string.settings_address_book_name_placeholder))
    }, supportingText = {
        androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
            if (error != null) {
                // The end padding keeps a long error from running under the counter, which is
                // drawn at the top end of the same Box.
                Text(text = error, modifier = androidx.compose.ui.Modifier.padding(end = 56.dp));
            };
            // With 12 counted characters, the counter reads 12/ followed by the formatted
            // NAME_MAX_LENGTH. It is shown whether or not there is an error.
            Text(text = "$nameCount/$nameLimit", modifier = androidx.compose.ui.Modifier.align(androidx.compose.ui.Alignment.TopEnd));
        }
    }, isError = (error != null), singleLine = true, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next), shape = MaterialTheme.shapes.medium, modifier = androidx.compose.ui.Modifier.fillMaxWidth().testTag("address_book_name"));
}

@Composable
private fun addressBookTopBar(
    onBack: () -> Unit,
    onAdd: () -> Unit,
    state: State<AddressBookUiState>,
) {
    // The add action appears only once the state reports loaded, so there is no add button while
    // the list is still loading.
    BackTopAppBar(
        title = stringResource(R.string.settings_address_book_title),
        onBack = onBack,
        actions = {
            if (addressBookState(state).loaded) {
                // Tapping it calls onAdd directly; this screen does not open the form itself.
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
    // Reads the collected state once for this composition, and all branches below use this
    // snapshot.
    val uiState = addressBookState(state)

    val contentModifier = Modifier
        .fillMaxSize()
        .padding(padding)

    // Order matters here. loadFailed is tested before !loaded so that a failure shows retry
    // instead of a spinner. The empty prompt is reached only after loading has finished.
    when {
        uiState.loadFailed -> {
            EmptyState(
                icon = Icons.Rounded.ErrorOutline,
                title = stringResource(R.string.error_title),
                body = stringResource(R.string.settings_address_book_error_load),
                modifier = contentModifier,
                actionLabel = stringResource(R.string.common_retry),
                onAction = remember(viewModel) { viewModel::load },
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

        // No entries at all, as opposed to no matches for a query, which is handled inside the
        // list.
        uiState.entries.isEmpty() -> {
            Column(
                modifier = contentModifier.contentWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The empty prompt has its own add action wired to onAdd, like the top bar button.
                EmptyState(
                    icon = Icons.Rounded.Contacts,
                    title = stringResource(R.string.settings_address_book_empty_title),
                    body = stringResource(R.string.settings_address_book_empty_body),
                    actionLabel = stringResource(R.string.settings_address_book_add),
                    onAction = onAdd,
                )
                // The privacy note also appears under an empty book, not only under a list.
                PrivacyNote()
            }
        }

        else -> {
            // The query comes from the view model, not from uiState, and it is passed on so the
            // search field and the no-results text show the same value.
            val query = viewModel.query
            // Filtering is recomputed only when the entries, the query or the locale change, and
            // is reused otherwise.
            val results = remember(uiState.entries, query, locale) {
                AddressBookDisplay.filter(uiState.entries, query, locale)
            }
            // Only the bottom scaffold padding goes into contentPadding. Rows can scroll through
            // that area, and the last item can still scroll clear of it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding.exceptBottom())
                    .contentWidth()
                    .testTag("address_book_list"),
                state = listState,
                contentPadding = PaddingValues(bottom = padding.calculateBottomPadding()),
            ) {
                // The list holds search, then results or a no-results notice, then the privacy
                // note.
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
 * Gives the composables one place to read the current snapshot from the State.
 */
private fun addressBookState(state: State<AddressBookUiState>): AddressBookUiState {
    return state.value
}

// Scrolls the list back to the top and moves focus to the search field.
private fun focusSearch(scope: CoroutineScope, listState: LazyListState, searchFocus: FocusRequester) {
    scope.launch {
        // animateScrollToItem suspends until the scroll ends, so focus is requested only after the
        // search item is composed.
        listState.animateScrollToItem(0)
        searchFocus.requestFocus()
    }
}

// Lazy-list content for the address book screen, the search item, the delete confirmation
// action and the privacy note.
@Composable
private fun LazyItemScope.addressBookSearchItem(query: String, viewModel: AddressBookViewModel, searchFocus: FocusRequester) {
    // The remembered method reference stays the same for a given view model, so the search field
    // gets a stable callback.
    val onQueryChange = remember(viewModel) { viewModel::onQueryChange }
    val margin = Dimens.margin
    // The FocusRequester passed in from the screen is attached here. This is what the keyboard
    // shortcut focuses.
    AddressBookSearchField(
        query = query,
        onQueryChange = onQueryChange,
        modifier = Modifier.padding(horizontal = margin, vertical = 8.dp).focusRequester(searchFocus)
    )
}

/**
 * The search item is always first, and "no_results" appears only when filtering left nothing.
 * Entry rows are keyed by id and the privacy note is always last. LazyColumn rejects duplicate
 * keys, so entry ids must be unique and must not equal "search", "no_results" or "privacy".
 */
private fun LazyListScope.addressBookListContent(results: List<AddressBookEntry>, query: String, viewModel: AddressBookViewModel, searchFocus: FocusRequester, onEdit: (AddressBookEntry) -> Unit, selectedEntryId: String?, confirmDelete: MutableState<AddressBookEntry?>) {
    item(key = "search") { addressBookSearchItem(query, viewModel, searchFocus) }
    // The message echoes the query with leading and trailing spaces trimmed.
    if (results.isEmpty()) item(key = "no_results") { EmptyState(icon = Icons.Rounded.SearchOff, title = stringResource(R.string.common_no_results_title), body = stringResource(R.string.settings_address_book_no_results, query.trim())) }
    items(count = results.size, key = { index -> results[index].id }) { index ->
        val entry = results[index]
        // Row delete only records the entry as pending. The actual delete happens when
        // DeleteEntryDialog in AddressBookScreen is confirmed.
        AddressBookRow(entry = entry, selected = entry.id == selectedEntryId, onClick = { onEdit(entry) }, onDelete = { confirmDelete.value = entry })
    }
    item(key = "privacy") { PrivacyNote() }
}

// Clears the pending delete confirmation, then deletes the entry.
private fun onDeleteConfirmed(viewModel: AddressBookViewModel, entry: AddressBookEntry, confirmDelete: MutableState<AddressBookEntry?>) {
    // Clears the pending entry before calling delete, the same order as the dialog callback in
    // AddressBookScreen.
    confirmDelete.value = null
    viewModel.delete(entry)
}

/**
 * Drawn under both the empty state and the list, with the screen margin on both sides.
 */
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

/**
 * The row can be swiped only from end to start, because start-to-end dismissal is turned off. A
 * completed swipe calls onDelete and then animates the row back, so the row reappears until the
 * caller removes the entry. The delete button inside the row calls the same onDelete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SwipeToDeleteRow(
    entry: AddressBookEntry,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    selected: Boolean = false,
) {
    // Built with the default thresholds, and it starts in the settled position.
    val dismissState = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    // Read during composition so that the background lambda uses the theme's negative brand color.
    val color = MelroraTheme.brand.negative
    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = false,
        onDismiss = {
            onDelete()
            // Bring the row back to its resting position after the swipe.
            scope.launch { dismissState.reset() }
        },
        backgroundContent = {
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(color)
                        .padding(horizontal = 24.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The icon sits at the end edge, which the end-to-start swipe uncovers first. Its
                // tint is the scheme's onError color.
                Icon(
                    imageVector = Icons.Rounded.Delete,
                    contentDescription = stringResource(R.string.common_delete),
                    tint = MaterialTheme.colorScheme.onError,
                )
            }
        },
        content = {
            AddressBookRow(
                entry = entry,
                onClick = onClick,
                onDelete = onDelete,
                selected = selected,
                containerColor = listItemContainer(selected),
            )
        },
    )
}

@Composable
private fun DeleteEntryDialog(
    entry: AddressBookEntry,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest shares onDismiss with the cancel button, so tapping outside or pressing
    // back also cancels. The title names the entry being deleted.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = stringResource(R.string.settings_address_book_delete_title, entry.name),
            )
        },
        text = {
            Text(text = stringResource(R.string.settings_address_book_delete_body))
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(text = stringResource(R.string.common_delete))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.common_cancel))
            }
        },
    )
}

/**
 * Form als eigener Screen. [prefillNetworkId]/[prefillAddress] kommen optional vom Aufrufer
 * herein; Speichern oder Löschen liefert über [onDone] ein [AddressBookFormResult].
 */
@Composable
fun AddressBookFormScreen(
    entryId: String?,
    prefillNetworkId: String?,
    prefillAddress: String?,
    onBack: () -> Unit,
    onDone: (String) -> Unit,
) {
    // Throws IllegalStateException when no ViewModelStoreOwner is provided, as in the list screen.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    val container = LocalAppContainer.current
    val viewModel: AddressBookFormViewModel = viewModel(
        viewModelStoreOwner = owner,
        key = "address_form_${entryId.orEmpty()}",
        factory = viewModelFactory {
            initializer {
                AddressBookFormViewModel(
                    container.addressBook,
                    entryId,
                    prefillNetworkId,
                    prefillAddress,
                )
            }
        },
    )
    // Only fields that this screen passes to its children are read from the collected state. Name,
    // address, memo and note come from view model properties.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val resources = LocalResources.current
    val locale = currentLocale()
    val focusManager = LocalFocusManager.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps an open delete confirmation across activity recreation.
    val confirmDelete = rememberSaveable { mutableStateOf(false) }

    // Gespeichert/entfernt → Ergebnis an den Aufrufer geben.
    LaunchedEffect(state.value.outcome) {
        // A null outcome ends the effect at once. Each outcome is marked handled before onDone so
        // that it is not delivered twice.
        when (val outcome = state.value.outcome ?: return@LaunchedEffect) {
            is AddressBookFormOutcome.Saved -> {
                viewModel.onOutcomeHandled()
                // The caller receives the saved entry's id wrapped by AddressBookFormResult.saved.
                // Deleting instead wraps the same kind of id with deleted.
                onDone(AddressBookFormResult.saved(outcome.entry.id))
            }
            is AddressBookFormOutcome.Deleted -> {
                viewModel.onOutcomeHandled()
                onDone(AddressBookFormResult.deleted(outcome.entry.id))
            }
        }
    }

    // Ein fehlgeschlagener Write bleibt im Form erhalten und bekommt eine Snackbar.
    val saveFailedText = stringResource(R.string.settings_address_book_error_save)
    // Both texts are resolved during composition, because stringResource is composable and cannot
    // be called inside the effect or the paste callback.
    val clipboardEmptyText = stringResource(R.string.error_clipboard_empty)
    // The flag is reset through onWriteFailureShown before the snackbar is shown, so the same
    // failure shows only one snackbar.
    LaunchedEffect(state.value.writeFailed) {
        if (state.value.writeFailed) {
            viewModel.onWriteFailureShown()
            scope.launch { snackbarHostState.showSnackbar(saveFailedText) }
        }
    }

    // The title depends on isNew. New entries get the new-entry title and existing ones get the
    // edit title.
    FlowScaffold(
        title =
            stringResource(
                if (viewModel.isNew) R.string.settings_address_book_new_title else R.string.settings_address_book_edit_title,
            ),
        onBack = onBack,
        snackbarHostState = snackbarHostState,
        bottomBar =
            if (state.value.loading || state.value.loadFailed || state.value.missing) {
                // No buttons while loading, after a load failure or for a missing entry, so save
                // and delete are not reachable.
                null
            } else {
                { FormButtons(focusManager, viewModel, confirmDelete, state) }
            },
    ) {
        // The body decides for itself between the spinner, the load error and the fields.
        addressBookFormBody(viewModel, locale, state, resources, context, scope, clipboardEmptyText, snackbarHostState)
    }

    // editing is the stored entry being changed, and it is the entry the dialog names.
    val editing = state.value.editing
    // The dialog needs both the flag and an edited entry, so a set flag shows nothing while
    // editing is null.
    if (confirmDelete.value && editing != null) {
        DeleteEntryDialog(
            entry = editing,
            onConfirm = { onDeleteConfirmed(viewModel, confirmDelete) },
            onDismiss = { confirmDelete.value = false },
        )
    }
}

// Button row at the foot of the address book form: save, and delete for existing entries.
@Composable
private fun ColumnScope.FormButtons(
    focus: androidx.compose.ui.focus.FocusManager,
    vm: AddressBookFormViewModel,
    confirmDelete: androidx.compose.runtime.MutableState<Boolean>,
    state: androidx.compose.runtime.State<AddressBookFormState>,
) {
    // Focus is cleared before save so that the field being edited gives up focus first. The button
    // shows its loading state while saving is true.
    PrimaryButton(
        stringResource(R.string.common_save),
        onClick = { focus.clearFocus(); vm.save() },
        loading = state.value.saving,
    )
    // Delete is offered only when isNew is false; a new entry has nothing stored to delete.
    if (!vm.isNew) {
        // Disabled during a save so that a delete cannot start while a write is still in progress.
        TextButton(
            onClick = { confirmDelete.value = true },
            enabled = !state.value.saving,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                stringResource(R.string.settings_address_book_delete),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

@Composable
private fun ColumnScope.addressBookFormBody(
    viewModel: AddressBookFormViewModel,
    locale: Locale,
    state: State<AddressBookFormState>,
    resources: android.content.res.Resources,
    context: Context,
    scope: CoroutineScope,
    clipboardEmpty: String,
    snackbar: SnackbarHostState,
) {
    // Load, load-error, and missing states replace the form.
    if (state.value.loading) {
        // Shown while loading. The return stops the body so that no fields are composed.
        Box(Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    } else if (state.value.loadFailed || state.value.missing) {
        // Missing entries and load failures show the same message. Unlike the list screen, there
        // is no retry action here.
        EmptyState(
            icon = Icons.Rounded.ErrorOutline,
            title = stringResource(R.string.error_title),
            body = stringResource(R.string.settings_address_book_error_load),
        )
        return
    }
    val choice = viewModel.choice
    // A null result means no problems to show yet, and then every field is drawn without an error.
    val problems = viewModel.visibleProblems()
    // Resolve once per validation pass; each field reads its own message.
    val errors = problems?.let {
        // The network is passed only for a single-network choice, and AllEvm passes null. The
        // current address also goes in, so messages can refer to it.
        resources.addressBookErrors(it, (choice as? NetworkChoice.Single)?.network, locale, viewModel.address)
    }
    Spacer(Modifier.height(8.dp))
    // Each callback is remembered per view model, so fields get the same lambda across
    // recompositions.
    NameField(viewModel.name, remember(viewModel) { { viewModel.onNameChange(it) } }, errors?.name)
    Spacer(Modifier.height(12.dp))
    NetworkField(choice, remember(viewModel) { { viewModel.onChoiceChange(it) } })
    // With AllEvm chosen, one address is saved for several chains, and this note lists them.
    if (choice == NetworkChoice.AllEvm) {
        // Name every EVM chain that the one address covers.
        val evmNetworks = NetworkChoice.evmNetworks
        // ListFormatter joins the display names in the locale's style. In English, three names A,
        // B and C become "A, B, and C".
        val eligible = evmNetworks.map { it.displayName }
        Text(
            text = stringResource(
                R.string.settings_address_book_all_evm_note,
                ListFormatter.getInstance(locale).format(eligible),
            ),
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Spacer(Modifier.height(12.dp))
    // Monospace address field with the clear and paste actions.
    OutlinedTextField(
        value = viewModel.address,
        onValueChange = remember(viewModel) { { viewModel.onAddressChange(it) } },
        label = { Text(stringResource(R.string.common_address)) },
        placeholder = {
            when (choice) {
                // The AllEvm placeholder is generic. A single network reuses the send recipient
                // placeholder with that network's name.
                NetworkChoice.AllEvm -> Text(stringResource(R.string.settings_address_book_evm_placeholder))
                is NetworkChoice.Single ->
                    Text(stringResource(R.string.send_recipient_placeholder, choice.network.displayName))
            }
        },
        trailingIcon = {
            AddressFieldActions(
                hasText = viewModel.address.isNotEmpty(),
                onPaste = remember(context, scope, clipboardEmpty, viewModel) {
                    { onPasteClicked(context, scope, viewModel, snackbar, clipboardEmpty) }
                },
                onClear = remember(viewModel) { { viewModel.onAddressChange("") } },
            )
        },
        supportingText = { errors?.address?.let { Text(it) } },
        isError = errors?.address != null,
        singleLine = false,
        maxLines = 3,
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
        shape = MaterialTheme.shapes.medium,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Next,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("address_book_address"),
    )
    // Networks with a memo (XRP destination tag) get a second field. An X-address carries
    // the tag inside the address, so the tag field mirrors it read-only.
    val memo = (choice as? NetworkChoice.Single)?.network?.memo
    // memo is non-null only when the choice is a single network whose definition has a memo kind.
    if (memo != null) {
        Spacer(Modifier.height(12.dp))
        // The cast cannot fail here, because memo is non-null only for a Single choice. Validation
        // runs again on every recomposition with the current address.
        val validation = AddressValidator.validate((choice as NetworkChoice.Single).network, viewModel.address)
        // Only a valid X-address carries the encoded destination tag.
        val xAddress = (validation as? AddressValidation.Valid)?.xrp
        // Only a valid X-address locks the memo field. Any other valid or invalid address leaves
        // it editable.
        val readOnly = xAddress?.isXAddress == true
        MemoField(
            kind = memo,
            value = if (readOnly) xAddress!!.tag?.toString().orEmpty() else viewModel.memo,
            onValueChange = remember(viewModel) { { viewModel.onMemoChange(it) } },
            error = errors?.memo,
            locked = readOnly,
            note = when {
                // An editable field gets no note. The non-null assertion above is safe because
                // readOnly implies that xAddress is not null.
                !readOnly -> null
                // The note tells the user either that the X-address carries no tag or which tag it
                // carries.
                xAddress.tag == null -> stringResource(R.string.send_x_address_no_tag_note)
                else -> stringResource(R.string.send_x_address_tag_note, xAddress.tag.toString())
            },
            imeAction = ImeAction.Next,
        )
    }
    // The note field is last and ends input with the Done action.
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = viewModel.note,
        onValueChange = remember(viewModel) { { viewModel.onNoteChange(it) } },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.settings_address_book_field_note)) },
        placeholder = { Text(stringResource(R.string.settings_address_book_note_placeholder)) },
        supportingText = { Text(stringResource(R.string.settings_address_book_note_footer)) },
        singleLine = false,
        maxLines = 4,
        shape = MaterialTheme.shapes.medium,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Done,
        ),
    )
    // A general error is shown under all fields, for problems not tied to one of them.
    if (errors?.general != null) {
        Spacer(Modifier.height(8.dp))
        Text(
            text = errors.general,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Read-only dropdown that shows the chosen network and lists every network option.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NetworkField(
    choice: NetworkChoice,
    onChange: (NetworkChoice) -> Unit,
) {
    // Menu open state is kept locally and is not saved across recreation.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = Modifier.testTag("address_book_network"),
    ) {
        // The field is read-only and anchored as PrimaryNotEditable, so tapping it opens the menu
        // instead of the keyboard.
        OutlinedTextField(
            value = networkChoiceLabel(choice),
            onValueChange = {},
            readOnly = true,
            label = { Text(stringResource(R.string.common_network)) },
            leadingIcon = {
                NetworkChoiceIcon(
                    network = (choice as? NetworkChoice.Single)?.network,
                    allEvm = choice == NetworkChoice.AllEvm,
                    size = 24.dp,
                )
            },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
        )
        // Dismissing without a choice only closes the menu.
        ExposedDropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            // Each option from NetworkChoice.options() shows its icon and label. Picking one
            // reports it through onChange and closes the menu.
            NetworkChoice.options().forEach { option ->
                DropdownMenuItem(
                    onClick = {
                        onChange(option)
                        expanded = false
                    },
                    leadingIcon = {
                        NetworkChoiceIcon(
                            network = (option as? NetworkChoice.Single)?.network,
                            allEvm = option == NetworkChoice.AllEvm,
                            size = 24.dp,
                        )
                    },
                    text = {
                        Text(
                            networkChoiceLabel(option),
                        )
                    },
                    contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                )
            }
        }
    }
}
