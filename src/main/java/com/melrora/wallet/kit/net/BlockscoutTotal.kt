/*
 * Holds one serializable BigInteger total, which is zero when the field is missing.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.Serializable

@Serializable
data class BlockscoutTotal(
    @Serializable(with = BigIntegerSerializer::class)
    val value: BigInteger = BigInteger.ZERO,
)
