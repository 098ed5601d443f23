/*
 * Serializable value holding a required walletId; two instances are equal exactly when their
 * walletId strings match.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PrivateKeys(val walletId: String)
