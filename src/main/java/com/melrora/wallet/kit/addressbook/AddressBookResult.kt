package com.melrora.wallet.kit.addressbook

/** Outcome of a store mutation. */
sealed interface AddressBookResult {
    /** Written. Carries the persisted entry. */
    data class Saved(val entry: AddressBookEntry) : AddressBookResult
    /** Rejected. */
    data class Rejected(val validation: AddressBookValidation.Invalid) : AddressBookResult
}
