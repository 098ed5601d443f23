/*
 * Serializable navigation destination whose three optional arguments each default to null when
 * omitted.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AddressBookForm(val entryId: String? = null, val networkId: String? = null, val address: String? = null)
