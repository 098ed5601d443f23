/*
 * Holds one transaction input decoded by kotlinx.serialization from snake_case JSON keys.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode, and a missing output_value becomes zero.
 */
@Serializable
data class BlockCypherInput(
    @SerialName("prev_hash") val prevHash: String? = null,
    @SerialName("output_index") val outputIndex: Long? = null,
    @SerialName("output_value")
    @Serializable(with = BigIntegerSerializer::class)
    val outputValue: BigInteger = BigInteger.ZERO,
    val addresses: List<String>? = null,
)
