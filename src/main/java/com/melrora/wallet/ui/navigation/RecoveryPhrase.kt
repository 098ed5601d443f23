/*
 * Serializable value whose walletId is optional; omitting it, when constructing or decoding,
 * leaves it null.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryPhrase(val walletId: String? = null)
