/*
 * Decodes a JSON object of funded and spent output sums and a transaction count into one value.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as zero through the defaults.
 */
@Serializable
internal data class EsploraStats(
    @SerialName("funded_txo_sum")
@Serializable(with = BigIntegerSerializer::class)
    val fundedTxoSum: BigInteger = BigInteger.ZERO,
    @SerialName("spent_txo_sum")
@Serializable(with = BigIntegerSerializer::class)
    val spentTxoSum: BigInteger = BigInteger.ZERO,
    @SerialName("tx_count") val txCount: Long = 0,
)
