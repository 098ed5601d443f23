/*
 * Holds chain details decoded with kotlinx.serialization from snake_case JSON keys, keeping the
 * high, medium and low per-kilobyte fees as BigInteger values.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing name or height decodes as null, but a missing fee key makes decoding fail, since the fee
 * fields have no defaults.
 */
@Serializable
data class BlockCypherChain(
    val name: String? = null,
    val height: Long? = null,
    @SerialName("high_fee_per_kb")
    @Serializable(with = BigIntegerSerializer::class)
    val highFeePerKb: BigInteger,
    @SerialName("medium_fee_per_kb")
    @Serializable(with = BigIntegerSerializer::class)
    val mediumFeePerKb: BigInteger,
    @SerialName("low_fee_per_kb")
    @Serializable(with = BigIntegerSerializer::class)
    val lowFeePerKb: BigInteger,
)
