/*
 * Serializable singleton holding no data, so every encoding of it is identical.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ManageAssets
