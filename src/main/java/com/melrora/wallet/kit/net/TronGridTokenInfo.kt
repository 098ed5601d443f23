/*
 * Serializable token record whose fields default to null, so decoding tolerates missing keys.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable

@Serializable
data class TronGridTokenInfo(
    val address: String? = null,
    val decimals: Int? = null,
    val symbol: String? = null
)
