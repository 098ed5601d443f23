/*
 * Serializable route VerifyBackup whose single argument is the walletId string.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class VerifyBackup(val walletId: String)
