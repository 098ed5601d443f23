package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * BlockCypher address balance response — balance only, no tx list.
 */
@Serializable
internal data class BlockCypherBalance(
    val address: String? = null,
    @SerialName("final_balance")
    @Serializable(with = BigIntegerSerializer::class)
    val finalBalance: BigInteger
)
