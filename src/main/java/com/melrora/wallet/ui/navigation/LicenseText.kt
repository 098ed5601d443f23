/*
 * Serializable value holding one licenseId string, encodable by kotlinx serialization.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class LicenseText(val licenseId: String)
