/*
 * Holds one transaction decoded by kotlinx.serialization, with defaults so that absent JSON fields
 * still decode, and derives a confirmation time in epoch milliseconds.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlockCypherTransaction(
    val hash: String,
    @SerialName("block_height")
    val blockHeight: Long = -1,
    @Serializable(with = BigIntegerSerializer::class)
    val fees: BigInteger = BigInteger.ZERO,
    val confirmations: Long = 0,
    val confirmed: String? = null,
    val received: String? = null,
    val inputs: List<BlockCypherInput> = emptyList(),
    val outputs: List<BlockCypherOutput> = emptyList(),
) {
    /**
     * This is null when confirmed is absent or when Instant.parse rejects the string. runCatching
     * turns a parse failure into null instead of throwing.
     */
    val confirmedAtMillis: Long?
        get() = confirmed?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
}
