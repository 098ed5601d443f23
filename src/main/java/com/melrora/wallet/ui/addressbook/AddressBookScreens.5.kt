package com.melrora.wallet.ui.addressbook

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melrora.wallet.R
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.components.FlowScaffold
import kotlinx.coroutines.launch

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
    // Fails fast when no ViewModelStoreOwner is provided, instead of creating a ViewModel with no
    // scope.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    val container = LocalAppContainer.current
    // The key holds the entry id, so each entry gets its own ViewModel in the shared owner. Every
    // new entry (null id) shares the key "address_form_". The initializer runs only once per key,
    // so prefill values passed on later compositions are ignored while that ViewModel lives.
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
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val resources = LocalResources.current
    val locale = currentLocale()
    val focusManager = LocalFocusManager.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Saveable, so an open delete confirmation survives activity recreation.
    var confirmDelete by rememberSaveable { mutableStateOf(false) }

    // Gespeichert/entfernt → Ergebnis an den Aufrufer geben.
    LaunchedEffect(state.outcome) {
        // No outcome yet means nothing to report.
        when (val outcome = state.outcome ?: return@LaunchedEffect) {
            is AddressBookFormOutcome.Saved -> {
                // Clearing the outcome before calling onDone keeps it from firing again if the
                // screen re-enters composition with the same ViewModel.
                viewModel.onOutcomeHandled()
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
    // Resolved during composition because stringResource cannot be called inside the onEmpty
    // callback.
    val clipboardEmptyText = stringResource(R.string.error_clipboard_empty)
    LaunchedEffect(state.writeFailed) {
        if (state.writeFailed) {
            // Resetting the flag first restarts this effect and cancels its coroutine. The
            // snackbar is therefore launched in the screen scope, where that cancellation cannot
            // cut it short. showSnackbar suspends until it is dismissed.
            viewModel.onWriteFailureShown()
            scope.launch { snackbarHostState.showSnackbar(saveFailedText) }
        }
    }

    FlowScaffold(
        title =
            stringResource(
                if (viewModel.isNew) R.string.settings_address_book_new_title else R.string.settings_address_book_edit_title,
            ),
        onBack = onBack,
        topBar =
            if (state.loading || state.loadFailed || state.missing) {
                // No top bar while loading, after a load failure or for a missing entry, so save
                // and delete are not reachable.
                null
            } else {
                {
                    // Ein neuer Kontakt braucht keinen Löschknopf.
                    appTopBarActions(
                        dismissSpec = null,
                        saveSpec =
                            if (viewModel.isNew) {
                                // A new contact gets the "Add" label and icon. Editing uses the
                                // action's defaults.
                                saveTopBarAction(
                                    label = stringResource(R.string.common_add),
                                    enabled = state.canSave,
                                    onClick = {
                                        focusManager.clearFocus()
                                        viewModel.save()
                                    },
                                    icon = Icons.Default.Add,
                                )
                            } else {
                                // Save is enabled only when the state allows it; focus is cleared
                                // first so the field edit is committed before saving.
                                saveTopBarAction(
                                    enabled = state.canSave,
                                    onClick = {
                                        focusManager.clearFocus()
                                        viewModel.save()
                                    },
                                )
                            },
                        utilityActions =
                            deleteTopBarAction(
                                label = stringResource(R.string.settings_address_book_delete),
                                onClick = { confirmDelete = true },
                            ).takeIf { !viewModel.isNew },
                    )
                }
            },
        snackbarHostState = snackbarHostState,
    ) {
        // Loading is checked first, so a load failure or missing entry shows only once loading has
        // ended.
        when {
            state.loading ->
                FormFrame { LoadingBar(stringResource(R.string.common_loading)) }
            state.loadFailed ->
                FormFrame {
                    Text(
                        text = stringResource(R.string.settings_address_book_error_load),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            state.missing ->
                FormFrame {
                    Text(
                        text = stringResource(R.string.settings_address_book_missing),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            else -> {
                // Normaler Fluss: volle Breite mit 20 dp seitlichem Rand; das Form
                // scrollt über die Tastatur hinaus.
                AddressBookForm(
                    state = state,
                    isNew = viewModel.isNew,
                    onNameChange = viewModel::onNameChange,
                    onAddressChange = viewModel::onAddressChange,
                    onNetworkChange = viewModel::onNetworkChange,
                    onResolverChange = viewModel::onResolverChange,
                    onNoteChange = viewModel::onNoteChange,
                    onPaste = {
                        ClipboardImport.pasteAddress(
                            context = context,
                            resources = resources,
                            getPrimaryClip = ClipboardEntryPoint::getPrimaryClip,
                            onAddress = viewModel::onAddressPasted,
                            onEmpty = { scope.launch { snackbarHostState.showSnackbar(clipboardEmptyText) } },
                        )
                    },
                    onScan = viewModel::onScanRequest,
                    dateFormat = locale.mediumDateetimeFormat(),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).scrollFormPastKeyboard(),
                )
            }
        }
    }

    // The dialog needs a loaded entry. If editing is null, a pending confirmDelete stays set but
    // shows nothing.
    if (confirmDelete && state.editing != null) {
        DeleteEntryDialog(
            entry = state.editing!!,
            onConfirm = {
                confirmDelete = false
                viewModel.delete()
            },
            onDismiss = { confirmDelete = false },
        )
    }
}
