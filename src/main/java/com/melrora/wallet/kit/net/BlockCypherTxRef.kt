/*
 * Decodes one transaction reference from JSON, reading value as a BigInteger through a custom
 * serializer.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent input or output indexes decode as -1 and absent confirmations as 0, while txHash and
 * value are required.
 */
@Serializable
data class BlockCypherTxRef(
    @SerialName("tx_hash") val txHash: String,
    @SerialName("tx_input_n") val txInputN: Long = -1L,
    @SerialName("tx_output_n") val txOutputN: Long = -1L,
    @Serializable(with = BigIntegerSerializer::class) val value: BigInteger,
    val confirmations: Long = 0L,
    val spent: Boolean? = null,
    val script: String? = null,
)
