package com.melrora.wallet.ui.addressbook

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.addressbook.AddressBook
import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.kit.addressbook.AddressBookResult
import com.melrora.wallet.session.walletResult
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State holder for the address book surface.
 *
 * Observes the shared [book], exposes it together with the current search
 * [query], and relays the outcome of a save or delete to the surface as a
 * one-shot [AddressBookNotice] (which doubles as the undo offer after a delete).
 */
class AddressBookViewModel(private val book: AddressBook) : ViewModel() {

    private val mutableState = MutableStateFlow(AddressBookUiState())
    val state: StateFlow<AddressBookUiState> = mutableState.asStateFlow()

    /** The current search text. */
    var query by mutableStateOf("")
        private set

    /**
     * Entries the surface has seen, keyed by id.
     *
     * The sheet reports a saved or deleted contact by id. A deleted entry is no
     * longer in [book], so the view model cannot find it again there — this map
     * is how the undo offer still gets the entry to restore. A contact deleted
     * before this view model saw it simply has no undo offer.
     */
    private val known = mutableMapOf<String, AddressBookEntry>()

    init {
        viewModelScope.launch {
            book.entries.collect { entries ->
                entries.forEach { known[it.id] = it }
                mutableState.update { it.copy(entries = entries) }
            }
        }
        viewModelScope.launch {
            book.isLoaded.collect { loaded ->
                mutableState.update { it.copy(loaded = loaded) }
            }
        }
        load()
    }

    /** Updates the search text. */
    fun onQueryChange(text: String) {
        query = text
    }

    /** Loads the stored address book, marking the state as failed when loading fails. */
    fun load() {
        // This is reset before each attempt, so a retry clears the previous failure until the new
        // attempt fails again.
        mutableState.update { it.copy(loadFailed = false) }
        viewModelScope.launch {
            walletResult { book.load() }
                .onFailure { mutableState.update { s -> s.copy(loadFailed = true) } }
        }
    }

    /** Deletes [entry] and offers to undo it. */
    fun delete(entry: AddressBookEntry) {
        viewModelScope.launch {
            // NonCancellable lets the delete finish even if viewModelScope is cancelled mid-call,
            // e.g. when the surface closes. A thrown failure and a false result both become
            // SaveFailed.
            val removed = walletResult { withContext(NonCancellable) { book.delete(entry.id) } }
                .getOrDefault(false)
            mutableState.update {
                it.copy(
                    notice = if (removed) {
                        AddressBookNotice.Deleted(entry)
                    } else {
                        AddressBookNotice.SaveFailed
                    },
                )
            }
        }
    }

    /** Puts [entry] back after a delete; reports a failure when it is not saved. */
    fun restore(entry: AddressBookEntry) {
        viewModelScope.launch {
            val result = walletResult {
                // A failed call gives null here, which is treated like any result other than Saved
                // and reported as SaveFailed. Success sets no notice.
                withContext(NonCancellable) { book.restore(entry) }
            }.getOrNull()
            if (result !is AddressBookResult.Saved) {
                mutableState.update { it.copy(notice = AddressBookNotice.SaveFailed) }
            }
        }
    }

    /**
     * Relays the detail sheet's result as a notice.
     *
     * [AddressBookFormResult] decides whether [result] carries a saved or a
     * deleted entry.
     */
    fun onFormResult(result: String) {
        AddressBookFormResult.savedId(result)?.let { id ->
            book.entry(id)?.let { entry ->
                mutableState.update { it.copy(notice = AddressBookNotice.Saved(entry.name)) }
            }
        }
        // Both ids are checked separately. A result matching neither shows no notice, and neither
        // does a deleted id that was never seen.
        AddressBookFormResult.deletedId(result)?.let { id ->
            known[id]?.let { entry ->
                mutableState.update { it.copy(notice = AddressBookNotice.Deleted(entry)) }
            }
        }
    }

    /** Clears [AddressBookUiState.notice] once the surface has shown it. */
    fun onNoticeShown() {
        // The notice stays in state until cleared, so without this the same notice would be shown
        // again.
        mutableState.update { it.copy(notice = null) }
    }
}
