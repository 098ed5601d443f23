/*
 * Holds one decoded transaction output, with its amount read through BigIntegerSerializer.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.Serializable

/**
 * A missing value defaults to zero, and the other fields to null.
 */
@Serializable
data class BlockCypherOutput(
    @Serializable(with = BigIntegerSerializer::class)
    val value: BigInteger = BigInteger.ZERO,
    val addresses: List<String>? = null,
    val script: String? = null,
)
