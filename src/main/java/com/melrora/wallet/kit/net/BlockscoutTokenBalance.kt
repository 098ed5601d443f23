/*
 * Pairs an optional token with its balance, both decoded from JSON.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.Serializable

@Serializable
data class BlockscoutTokenBalance(
    val token: BlockscoutToken? = null,
    @Serializable(with = BigIntegerSerializer::class)
    val value: BigInteger = BigInteger.ZERO,
)
