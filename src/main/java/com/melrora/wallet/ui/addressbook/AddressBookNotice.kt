package com.melrora.wallet.ui.addressbook

import com.melrora.wallet.kit.addressbook.AddressBookEntry

/** A one-shot confirmation the screen announces and acknowledges away. */
sealed interface AddressBookNotice {
    /**
     * Holds only the name, unlike Deleted, which keeps the whole entry.
     */
    data class Saved(val name: String) : AddressBookNotice
    data object SaveFailed : AddressBookNotice
    /** The removed entry. */
    data class Deleted(val entry: AddressBookEntry) : AddressBookNotice
}
