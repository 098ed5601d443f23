/*
 * Wraps a TronGrid list response; missing keys default to empty data, success true and null meta.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable

@Serializable
internal data class TronGridList<T>(
    val data: List<T> = emptyList(),
    val success: Boolean = true,
    val meta: TronGridMeta? = null,
)
