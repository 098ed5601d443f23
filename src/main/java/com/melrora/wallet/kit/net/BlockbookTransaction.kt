package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.Serializable

/**
 * Blockbook transaction summary.
 */
@Serializable
data class BlockbookTransaction(
    val txid: String,
    val vin: List<BlockbookVin> = emptyList(),
    val vout: List<BlockbookVout> = emptyList(),
    val blockHeight: Long? = null,
    val confirmations: Long = 0,
    val blockTime: Long? = null,
    @Serializable(with = BigIntegerSerializer::class)
    val fees: BigInteger = BigInteger.ZERO,
)
