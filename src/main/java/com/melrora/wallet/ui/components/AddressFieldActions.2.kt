package com.melrora.wallet.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrora.wallet.R

/** Icon that opens the address book. */
val addressBookIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Contacts,
        contentDescription = stringResource(R.string.a11y_address_book_open),
    )
}
