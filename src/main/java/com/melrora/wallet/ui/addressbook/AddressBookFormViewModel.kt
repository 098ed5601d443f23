package com.melrora.wallet.ui.addressbook

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.addressbook.AddressBook
import com.melrora.wallet.kit.addressbook.AddressBookDraft
import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.kit.addressbook.AddressBookError
import com.melrora.wallet.kit.addressbook.AddressBookResult
import com.melrora.wallet.kit.addressbook.AddressBookRules
import com.melrora.wallet.kit.addressbook.AddressBookValidation
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.format.AddressFormatter
import com.melrora.wallet.session.walletResult
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Backs the address book add/edit screen; [validation] is derived from the current field values.
 */
public class AddressBookFormViewModel(
    private val book: AddressBook,
    private val entryId: String?,
    prefillNetworkId: String?,
    prefillAddress: String?,
) : ViewModel() {
    private val mutableState = MutableStateFlow(AddressBookFormState(loading = true))
    public val state: StateFlow<AddressBookFormState> = mutableState.asStateFlow()

    public var name: String by mutableStateOf("")
        private set

    // A prefilled address is treated as complete; see [addressComplete].
    public var address: String by mutableStateOf(prefillAddress.orEmpty())
        private set

    public var note: String by mutableStateOf("")
        private set

    public var memo: String by mutableStateOf(
        if (entryId == null) AddressBookMemoPrefill.take(prefillNetworkId, prefillAddress).orEmpty()
        else "",
    )
        private set

    public var choice: NetworkChoice by mutableStateOf(
        NetworkChoice.fromKey(prefillNetworkId) ?: NetworkChoice.Single(Networks.all.first()),
    )
        private set

    /** Set once the user has tried to save; from then on every validation error is shown. */
    public var submitted: Boolean by mutableStateOf(false)
        private set

    /** The address came in whole (prefilled, pasted or loaded), so its format errors show before a save. */
    public var addressComplete: Boolean by mutableStateOf(prefillAddress != null)
        private set

    // Kept in sync with the book so the duplicate check sees the current entries.
    private var entries: List<AddressBookEntry> by mutableStateOf(emptyList())

    public val validation: AddressBookValidation by derivedStateOf {
        AddressBookRules.validate(draft, entries, entryId)
    }

    init {
        viewModelScope.launch {
            // Runs separately from the load so the duplicate check follows later changes to the
            // book.
            book.entries.collect { entries = it }
        }
        viewModelScope.launch {
            val loaded = walletResult { book.load() }
            if (loaded.isFailure) {
                // A book that failed to load is reported instead of showing an empty form.
                mutableState.update { it.copy(loading = false, loadFailed = true) }
                return@launch
            }
            if (entryId != null) {
                val editing = book.entry(entryId)
                val loadedChoice = editing?.let(NetworkChoice::of)
                // An entry that no network choice can represent is treated the same as one that is
                // gone.
                if (editing == null || loadedChoice == null) {
                    mutableState.update { it.copy(loading = false, missing = true) }
                    return@launch
                }
                name = editing.name
                address = editing.address
                note = editing.note.orEmpty()
                memo = editing.memo.orEmpty()
                choice = loadedChoice
                // A loaded address is whole, so its format errors show before a save.
                addressComplete = true
                mutableState.update { it.copy(editing = editing) }
            }
            // Reached for both new and edited entries once loading succeeds.
            mutableState.update { it.copy(loading = false) }
        }
    }

    public val isNew: Boolean get() = entryId == null

    /** The entry as currently entered, for the selected network choice. */
    public val draft: AddressBookDraft
        get() = when (val current = choice) {
            NetworkChoice.AllEvm -> AddressBookDraft.forAllEvmNetworks(name, address, note)
            is NetworkChoice.Single -> {
                val network = current.network
                // An x-address carries its own destination tag, so a typed memo rides along only
                // when the address does not already say where the funds land.
                val toStore = if (network.memo != null && !isXAddress(network, address)) memo
                else null
                AddressBookDraft(name, network, address, false, note, toStore)
            }
        }

    // True when the cleaned text validates as an XRP x-address on this network.
    private fun isXAddress(network: Network, text: String): Boolean =
        (AddressValidator.validate(network, AddressFormatter.clean(text)) as? AddressValidation.Valid)
            ?.xrp?.isXAddress == true

    public fun onNameChange(text: String) {
        name = text
        clearRejected()
    }

    public fun onAddressChange(text: String) {
        address = text
        // Typing marks the address partial, hiding its format error until it is pasted or a save
        // is attempted.
        addressComplete = false
        clearRejected()
    }

    public fun onAddressPasted(text: String) {
        // Pasted text is cleaned and counted as whole, so its format error shows at once.
        address = AddressFormatter.clean(text)
        addressComplete = true
        clearRejected()
    }

    public fun onNoteChange(text: String) {
        // Accepts text within 100 by AddressBookRules.length, or any text shorter than the current
        // note, so a loaded note over the limit can still be trimmed. With a 120-character note,
        // deleting to 119 is accepted; typing from 100 to 101 is ignored.
        if (AddressBookRules.length(text) <= AddressBookRules.NOTE_MAX_LENGTH || text.length < note.length) {
            note = text
        }
    }

    public fun onMemoChange(text: String) {
        memo = text
        clearRejected()
    }

    public fun onChoiceChange(value: NetworkChoice) {
        choice = value
        clearRejected()
    }

    /** What the screen shows: a storage rejection, every error after a save attempt, or before
     *  that only the errors selected below. */
    public fun visibleProblems(): AddressBookValidation.Invalid? {
        // A storage rejection takes precedence over local validation until a field edit clears it;
        // note edits leave it in place.
        state.value.rejected?.let { return it }
        val invalid = validation as? AddressBookValidation.Invalid ?: return null
        if (submitted) return invalid
        // Before a save attempt, the address error only shows once the address is complete.
        val live = invalid.errors.filterTo(linkedSetOf()) { error ->
            when (error) {
                AddressBookError.NAME_TOO_LONG,
                AddressBookError.NAME_INVALID,
                AddressBookError.DUPLICATE,
                AddressBookError.MEMO_INVALID,
                AddressBookError.MEMO_TOO_LONG,
                AddressBookError.MEMO_CONFLICT,
                -> true
                AddressBookError.ADDRESS_INVALID -> addressComplete
                else -> false
            }
        }
        // Null when nothing survives the filter, so the screen shows no problem block.
        return invalid.copy(errors = live).takeIf { live.isNotEmpty() }
    }

    /** Saves the draft; the screen observes [state] for the outcome. */
    public fun save() {
        // Set before the guards so every error shows even when this attempt returns early.
        submitted = true
        val current = state.value
        if (current.saving || current.loading || current.missing) return
        if (validation is AddressBookValidation.Invalid) return
        // The draft is taken before launching, so edits made while the write runs do not change
        // what gets stored.
        val toSave = draft
        mutableState.update { it.copy(saving = true) }
        viewModelScope.launch {
            val outcome = walletResult {
                // The write runs to completion even if the screen goes away.
                withContext(NonCancellable) {
                    if (entryId == null) book.add(toSave) else book.update(entryId, toSave)
                }
            }
            mutableState.update {
                val saved = outcome.getOrNull()
                when (saved) {
                    is AddressBookResult.Saved -> it.copy(
                        saving = false,
                        outcome = AddressBookFormOutcome.Saved(saved.entry),
                    )
                    is AddressBookResult.Rejected -> it.copy(saving = false, rejected = saved.validation)
                    // The write threw, so it is reported as a failure.
                    null -> it.copy(saving = false, writeFailed = true)
                }
            }
        }
    }

    public fun delete() {
        val id = entryId ?: return
        // A write already running (a save or an earlier delete) finishes before another starts.
        if (mutableState.value.saving) return
        // The entry is captured before deleting so the Deleted outcome can carry it; if the book
        // no longer has it, the copy loaded for editing stands in.
        val entry = book.entry(id) ?: mutableState.value.editing ?: return
        mutableState.update { it.copy(saving = true) }
        viewModelScope.launch {
            val outcome = walletResult { withContext(NonCancellable) { book.delete(id) } }
            mutableState.update {
                if (outcome.getOrDefault(false)) it.copy(saving = false, outcome = AddressBookFormOutcome.Deleted(entry))
                else it.copy(saving = false, writeFailed = true)
            }
        }
    }

    public fun onWriteFailureShown() {
        // Cleared by the screen once it has reported the failure.
        mutableState.update { it.copy(writeFailed = false) }
    }

    public fun onOutcomeHandled() {
        // Cleared by the screen once it has acted on the outcome, so it is handled once.
        mutableState.update { it.copy(outcome = null) }
    }

    private fun clearRejected() {
        // Touches state only when a rejection is present.
        if (mutableState.value.rejected != null) mutableState.update { it.copy(rejected = null) }
    }
}
