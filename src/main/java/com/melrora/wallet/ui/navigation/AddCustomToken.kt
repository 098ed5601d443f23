/*
 * Serializable navigation destination whose two optional string arguments default to null when
 * omitted.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AddCustomToken(
    val networkId: String? = null,
    val contract: String? = null,
)
