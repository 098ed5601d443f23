/*
 * Each case carries the address book entry that the editor wrote or removed.
 */
package com.melrora.wallet.ui.addressbook

import com.melrora.wallet.kit.addressbook.AddressBookEntry

/** A completed editor save or delete. */
sealed interface AddressBookFormOutcome {
    data class Saved(val entry: AddressBookEntry) : AddressBookFormOutcome
    data class Deleted(val entry: AddressBookEntry) : AddressBookFormOutcome
}
