/*
 * Decodes an output's spend state from JSON; any missing key falls back to unspent, with null txid
 * and status.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable

@Serializable
internal data class EsploraOutspend(
    val spent: Boolean = false,
    val txid: String? = null,
    val status: EsploraStatus? = null,
)
