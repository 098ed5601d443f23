/*
 * Holds one decoded transaction input record, with its amount kept as a BigInteger rather than a
 * fixed-width number.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when any of them is absent.
 */
@Serializable
data class BlockbookVin(
    val txid: String? = null,
    val n: Int? = null,
    val addresses: List<String> = emptyList(),
    val isOwn: Boolean = false,
    @Serializable(with = BigIntegerSerializer::class) val value: BigInteger = BigInteger.ZERO,
)
