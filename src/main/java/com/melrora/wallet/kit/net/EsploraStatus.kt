/*
 * Decodes a JSON confirmation status, where height and time stay null when absent.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent confirmed key decodes as false.
 */
@Serializable
data class EsploraStatus(
    val confirmed: Boolean = false,
    @SerialName("block_height") val blockHeight: Long? = null,
    @SerialName("block_time") val blockTime: Long? = null,
)
