package com.melrora.wallet.ui.activity

import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.kit.chains.FinalityKind
import com.melrora.wallet.kit.service.TxFinality
import com.melrora.wallet.kit.service.TxRecord

/**
 * The Tx Details screen's derived state.
 */
data class TxDetailUiState(
    /** The activity record, or `null` until it's found. */
    val record: TxRecord? = null,
    /** True while the initial activity fetch is in flight. */
    val loading: Boolean = true,
    /** The account's own on-chain address. */
    val ownAddress: String? = null,
    /** The address-book entry for the tx's counterparty, when there is one and it is saved. */
    val counterpartyEntry: AddressBookEntry? = null,
    /** Whether "Add to Address Book" applies. */
    val canSaveCounterparty: Boolean = false,
    /**
     * The live finality snapshot, or `null` until one is known. Its confirmation
     * count takes precedence over [TxRecord.confirmations].
     */
    val finality: TxFinality? = null,
) {
    /**
     * The transaction's confirmation count, or `null` when the asset's finality
     * isn't `CONFIRMATIONS`. Prefers the live [finality] snapshot's count and falls
     * back to [TxRecord.confirmations].
     */
    val confirmations: Long?
        get() = record
            ?.takeIf { it.asset.network.finality == FinalityKind.CONFIRMATIONS }
            ?.let { finality?.confirmations ?: it.confirmations }
}
