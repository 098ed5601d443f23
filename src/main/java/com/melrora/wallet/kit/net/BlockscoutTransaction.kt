/*
 * Holds one transaction decoded with kotlinx.serialization; every field except hash has a default,
 * so a missing JSON key becomes null or zero.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key block_number fills blockNumber, and value is read through BigIntegerSerializer into
 * a BigInteger.
 */
@Serializable
data class BlockscoutTransaction(
    val hash: String,
    val from: BlockscoutAddressRef? = null,
    val to: BlockscoutAddressRef? = null,
    @Serializable(with = BigIntegerSerializer::class) val value: BigInteger = BigInteger.ZERO,
    val fee: BlockscoutFee? = null,
    val status: String? = null,
    val result: String? = null,
    val timestamp: String? = null,
    @SerialName("block_number") val blockNumber: Long? = null,
    val confirmations: Long? = null,
)
