package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.addressbook.AddressBook

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

private suspend fun ReplaceViewModel.observeAddressBook(book: AddressBook) {
    val entries = book.entries
    val records = TxRecordFlow(mutableState).distinctUntilChanged()
    // combine emits nothing until both entries and records have emitted once. Because records
    // drops repeated equal values, a new record alone does not rerun the combiner.
    val history = entries.combine(records, ReplaceEntriesCombiner())
    history.collect(ReplaceEntriesCollector(this, book))
}
