/*
 * Editor snapshot: separate flags for loading, a missing entry, saving and failures, plus the
 * edited entry, any validation rejection and the finished outcome.
 */
package com.melrora.wallet.ui.addressbook

import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.kit.addressbook.AddressBookValidation

data class AddressBookFormState(
    val loading: Boolean = false,
    val loadFailed: Boolean = false,
    val missing: Boolean = false,
    val editing: AddressBookEntry? = null,
    val saving: Boolean = false,
    val rejected: AddressBookValidation.Invalid? = null,
    val writeFailed: Boolean = false,
    val outcome: AddressBookFormOutcome? = null,
)
