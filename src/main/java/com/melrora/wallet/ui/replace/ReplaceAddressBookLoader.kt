package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.addressbook.AddressBook
import com.melrora.wallet.session.walletResult

// Loads the address book; the result is ignored.
internal suspend fun AddressBook.loadAddressBook() {
    // A normal return does not mean the load succeeded.
    walletResult { load() }
}
