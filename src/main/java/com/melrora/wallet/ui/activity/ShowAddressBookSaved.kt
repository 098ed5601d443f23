/*
 * Shows a snackbar saying an address-book entry was saved, naming the entry.
 */
package com.melrora.wallet.ui.activity

import android.content.res.Resources

import androidx.compose.material3.SnackbarHostState

import com.melrora.wallet.R
import com.melrora.wallet.kit.addressbook.AddressBookEntry

internal suspend fun SnackbarHostState.showAddressSavedSnackbar(
    resources: Resources,
    entry: AddressBookEntry,
) {
    // Suspends the calling coroutine until the snackbar is dismissed.
    showSnackbar(resources.getString(R.string.settings_address_book_saved, entry.name))
}
