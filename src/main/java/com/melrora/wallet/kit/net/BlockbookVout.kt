package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode as zero, null, empty or false.
 */
@Serializable
data class BlockbookVout(
    /** Output value, (de)serialized through BigIntegerSerializer. */
    @Serializable(with = BigIntegerSerializer::class)
    val value: BigInteger = BigInteger.ZERO,
    /** Output index. */
    val n: Int? = null,
    /** Destination addresses. */
    val addresses: List<String> = emptyList(),
    /** Whether the output is marked as own. */
    val isOwn: Boolean = false,
)
