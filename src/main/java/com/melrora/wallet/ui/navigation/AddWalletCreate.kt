/*
 * Argument-free navigation destination; as a data object it has exactly one instance.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AddWalletCreate
