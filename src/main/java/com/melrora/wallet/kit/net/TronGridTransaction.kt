/*
 * Holds one transaction record decoded with kotlinx.serialization, mapping snake_case JSON keys
 * such as raw_data onto Kotlin properties.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only txID is required; any other key may be absent and falls back to its default.
 */
@Serializable
data class TronGridTransaction(
    val txID: String,
    @SerialName("raw_data") val rawData: TronGridRawData = TronGridRawData(),
    val ret: List<TronGridRet> = emptyList(),
    @SerialName("block_timestamp") val blockTimestamp: Long? = null,
    val blockNumber: Long? = null,
    @SerialName("net_fee") val netFee: Long? = null,
    @SerialName("energy_fee") val energyFee: Long? = null
)
