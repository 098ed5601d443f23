package com.melrora.wallet.ui.addressbook

import com.melrora.wallet.kit.addressbook.AddressBookEntry

/**
 * The address book list. [loadFailed] marks a failed load, kept distinct from an empty book.
 */
data class AddressBookUiState(
    val loaded: Boolean = false,
    val loadFailed: Boolean = false,
    val entries: List<AddressBookEntry> = emptyList(),
    val notice: AddressBookNotice? = null,
)
