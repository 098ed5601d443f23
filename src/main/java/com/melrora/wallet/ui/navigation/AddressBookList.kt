/*
 * Argument-free serializable navigation destination, a single data-object instance with no fields.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AddressBookList
