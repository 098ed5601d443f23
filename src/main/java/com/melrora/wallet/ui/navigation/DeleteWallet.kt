/*
 * Serializable value holding one walletId string, encodable by kotlinx serialization.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class DeleteWallet(val walletId: String)
