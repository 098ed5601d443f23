package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.Serializable

/** Blockscout `fee` object; only its `value` is kept. */
@Serializable
data class BlockscoutFee(
    @Serializable(BigIntegerSerializer::class) val value: BigInteger = BigInteger.ZERO,
)
