/*
 * Argument-free serializable navigation destination; equality and toString come from the data
 * object.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AddWalletImport
