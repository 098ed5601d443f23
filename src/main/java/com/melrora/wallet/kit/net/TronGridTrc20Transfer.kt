package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One TRC-20 transfer entry of a TronGrid response.
 */
@Serializable
data class TronGridTrc20Transfer(
    @SerialName("transaction_id") val transactionId: String,
    @SerialName("token_info") val tokenInfo: TronGridTokenInfo = TronGridTokenInfo(),
    @SerialName("block_timestamp") val blockTimestamp: Long? = null,
    val from: String? = null,
    val to: String? = null,
    val type: String? = null,
    @Serializable(with = BigIntegerSerializer::class)
    val value: BigInteger = BigInteger.ZERO,
)
