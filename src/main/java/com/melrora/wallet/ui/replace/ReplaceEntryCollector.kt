package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.addressbook.AddressBook
import com.melrora.wallet.kit.service.TxRecord
import kotlinx.coroutines.flow.FlowCollector

internal class ReplaceEntryCollector(
    private val viewModel: ReplaceViewModel,
    private val book: AddressBook,
) : FlowCollector<TxRecord?> {
    override suspend fun emit(value: TxRecord?) {
        val counterparty = value?.counterparty
        // No record or no counterparty clears counterpartyEntry, so a match from an earlier record
        // is not kept.
        val entry = if (value != null && counterparty != null) {
            book.match(value.asset.network, counterparty)
        } else {
            null
        }
        viewModel.updateState {
            it.copy(counterpartyEntry = entry)
        }
    }
}
