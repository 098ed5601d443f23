/*
 * Holds a decoded contract list and an optional timestamp, which fall back to an empty list and
 * null when missing.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable

@Serializable
data class TronGridRawData(
    val contract: List<TronGridContract> = emptyList(),
    val timestamp: Long? = null,
)
