/*
 * Serializable singleton with no fields; data object gives readable toString and equality.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ImportWallet
