package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.Serializable

/**
 * Missing value decodes as zero; BigInteger holds amounts beyond Long.
 */
@Serializable
internal data class BlockscoutTokenBalance(
    val token: BlockscoutTokenInfo? = null,
    @Serializable(with = BigIntegerSerializer::class)
    val value: BigInteger = BigInteger.ZERO,
)
