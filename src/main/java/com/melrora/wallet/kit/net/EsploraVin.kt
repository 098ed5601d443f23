/*
 * Holds one transaction input decoded by kotlinx.serialization; every field has a default, so
 * absent keys give null or false rather than a decode error.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EsploraVin(
    val prevout: EsploraPrevout? = null,
    val txid: String? = null,
    val vout: Int? = null,
    val sequence: Long? = null,
    @SerialName("is_coinbase") val isCoinbase: Boolean = false,
)
