/*
 * Serializable holder of a single asset id string, encodable through kotlinx.serialization.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data class AssetDetail(val assetId: String)
