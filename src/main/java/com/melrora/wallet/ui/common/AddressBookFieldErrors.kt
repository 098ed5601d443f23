/*
 * Holds optional per-field error messages for an address-book form; isEmpty means no field has
 * one.
 */
package com.melrora.wallet.ui.common

data class AddressBookFieldErrors(
    val name: String? = null,
    val address: String? = null,
    val general: String? = null,
    val memo: String? = null,
) {
    val isEmpty: Boolean
        get() = name == null && address == null && general == null && memo == null
}
