package com.melrora.wallet.ui.addressbook

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.ui.adaptive.KeyboardShortcut
import com.melrora.wallet.ui.adaptive.ShortcutAction
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.currentLocale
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
    // Throws if the composition provides no view model store owner.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    val container = LocalAppContainer.current
    val viewModel: AddressBookViewModel =
        viewModel(
            viewModelStoreOwner = owner,
            factory =
                viewModelFactory {
                    // The factory runs only when the owner's store holds no such view model yet.
                    initializer { AddressBookViewModel(container.addressBook) }
                },
        )
    val addressBookState = viewModel.state.collectAsStateWithLifecycle()
    val locale = currentLocale()
    val resources = LocalResources.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val pendingDelete = remember { mutableStateOf<AddressBookEntry?>(null) }
    val listState = rememberLazyListState()
    val searchFocus = remember { FocusRequester() }

    // Search is offered only once entries are loaded and at least one exists.
    KeyboardShortcut(
        action = ShortcutAction.SEARCH,
        enabled = addressBookState.value.loaded && addressBookState.value.entries.isNotEmpty(),
    ) {
        // Focus is requested only after the scroll animation ends, since both run in order in one
        // coroutine.
        scope.launch {
            listState.animateScrollToItem(0)
            searchFocus.requestFocus()
        }
    }

    // The result is acknowledged before it is handed to the view model, so it is consumed once. A
    // null result does nothing.
    LaunchedEffect(formResult) {
        formResult?.let {
            onFormResultShown()
            viewModel.onFormResult(it)
        }
    }

    val notice = addressBookState.value.notice
    // The notice is cleared before showing. That re-keys and cancels this effect, so the snackbar
    // runs in the screen scope and outlives the restart.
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

    Scaffold(
        topBar = {
            addressBookScreenLambda10(onBack, onAdd, addressBookState)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        addressBookScreenLambda12(viewModel, locale, listState, onEdit, selectedEntryId, addressBookState, onAdd, searchFocus, pendingDelete, padding)
    }

    // The dialog shows while an entry is pending. Both confirm and dismiss clear it.
    pendingDelete.value?.let { deletingEntry ->
        DeleteEntryDialog(
            entry = deletingEntry,
            onConfirm = remember(viewModel, deletingEntry) {
                {
                    viewModel.deleteEntry(deletingEntry)
                    pendingDelete.value = null
                }
            },
            onDismiss = remember { { pendingDelete.value = null } },
        )
    }
}
