package com.melrora.wallet.ui.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.addressbook.AddressBook
import com.melrora.wallet.kit.addressbook.AddressBookRules
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.service.StatusPolling
import com.melrora.wallet.kit.service.TxDirection
import com.melrora.wallet.kit.service.TxFinality
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.TxStatus
import com.melrora.wallet.kit.service.WalletService
import com.melrora.wallet.session.WalletRepository
import com.melrora.wallet.session.walletResult
import com.melrora.wallet.ui.components.TxDisplayStatus
import com.melrora.wallet.ui.components.displayStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class TxDetailViewModel(
    private val asset: Asset,
    private val recordId: String,
    private val repository: WalletRepository,
    // Null where no address book is available.
    private val addressBook: AddressBook? = null,
    // Source of live finality checks for confirmed records.
    private val service: WalletService? = null,
) : ViewModel() {

    /**
     * These fallbacks keep the combine below emitting without a book. With loaded stuck at false,
     * saving is never offered.
     */
    private val bookEntries = addressBook?.entries ?: flowOf(emptyList())
    private val bookLoaded = addressBook?.isLoaded ?: flowOf(false)

    private val record = repository.history.map { history ->
        history[asset.id]?.records?.firstOrNull { it.id == recordId }
    }

    /**
     * Live finality for a *confirmed* record.
     *
     * Keyed by the record's *identity*, not the whole row, so equal row values do not restart
     * the check. [transformLatest] retracts the state the moment the row leaves confirmed.
     */
    private val finality = record
        .map {
            // The record must be confirmed both by raw status and by display status. Otherwise it
            // maps to null and no check runs.
            it?.takeIf { record ->
                record.status == TxStatus.CONFIRMED && record.displayStatus == TxDisplayStatus.CONFIRMED
            }
        }
        .distinctUntilChangedBy { it?.id }
        .transformLatest { confirmed ->
            val checkedService = service
            if (confirmed != null && checkedService != null) {
                emitAll(finalityUpdates(confirmed, checkedService))
            } else {
                // This null replaces any earlier finality value once the record stops being
                // confirmed or no service is present.
                emit(null)
            }
        }

    val state: StateFlow<TxDetailUiState> = combine(
        repository.history,
        repository.accounts,
        combine(bookEntries, bookLoaded) { entries, loaded -> entries to loaded },
        finality,
    ) { history, accounts, book, finality ->
        val entries = book.first
        val bookIsLoaded = book.second
        val txHistory = history[asset.id]
        val tx = txHistory?.records?.firstOrNull { it.id == recordId }
        val ownAddress = accounts?.forAsset(asset)?.address
        // This asset's chain model decides validity and sameness.
        val network = asset.network
        // SELF transfers count as having no counterparty, so they get no match and no save offer.
        val counterparty = tx?.takeIf { it.direction != TxDirection.SELF }?.counterparty
        val liveCounterparty = counterparty != null &&
            AddressValidator.validate(network, counterparty) is AddressValidation.Valid &&
            // Never offer to save your own address.
            (ownAddress == null || !AddressValidator.sameAddress(network, ownAddress, counterparty))
        // This is matched only when the counterparty is a valid address that is not your own.
        // Otherwise the match is null.
        val match = counterparty
            ?.takeIf { liveCounterparty }
            ?.let { AddressBookRules.match(network, it, entries) }
        TxDetailUiState(
            tx,
            // history still loading
            txHistory == null || txHistory.loading,
            ownAddress,
            match,
            // offered only once the book has loaded and found no match
            bookIsLoaded && liveCounterparty && match == null,
            // surfaced only for a confirmed record; also retracts a value that raced ahead of a
            // status downgrade.
            finality.takeIf {
                tx?.status == TxStatus.CONFIRMED && tx.displayStatus == TxDisplayStatus.CONFIRMED
            },
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TxDetailUiState())

    /** Finality values for [record]: null first, then re-checked at the network's cadence
     *  until a check reports [TxFinality.Final]. */
    private fun finalityUpdates(
        record: TxRecord,
        service: WalletService,
    ): Flow<TxFinality?> = flow {
        // Emitting null first matters because combine waits until every source has emitted, so the
        // detail state can appear before the first finality check finishes.
        emit(null)
        while (true) {
            // This suspends until accounts are non-null and is read again on every pass, so each
            // check uses the current accounts.
            val accounts = repository.accounts.filterNotNull().first()
            // A failed check emits nothing and is retried after the cadence delay, so the last
            // emitted value stays in place.
            walletResult { service.finality(record, accounts) }
                .getOrNull()
                ?.let { value ->
                    emit(value)
                    // Final is terminal: nothing climbs past it.
                    if (value is TxFinality.Final) return@flow
                }
            // The cadence comes from the record's asset network, not this screen's asset.
            val cadence = StatusPolling.finalityCheckMillis(
                // the record's own leg network
                record.asset.network,
            )
            delay(cadence)
        }
    }

    init {
        viewModelScope.launch {
            // Wait for accounts before loading this asset's history.
            val accounts = repository.accounts.filterNotNull().first()
            repository.loadHistory(listOf(asset))
        }
        // The load result is not inspected here.
        addressBook?.let { book -> viewModelScope.launch { walletResult { book.load() } } }
    }
}
