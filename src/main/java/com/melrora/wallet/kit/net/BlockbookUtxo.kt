/*
 * Holds one unspent output record for kotlinx.serialization, reading value into a BigInteger
 * through BigIntegerSerializer.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.Serializable

/**
 * A record lacking height decodes with null, and one lacking confirmations decodes with 0.
 */
@Serializable
data class BlockbookUtxo(
    val txid: String,
    val vout: Int,
    @Serializable(with = BigIntegerSerializer::class) val value: BigInteger,
    val height: Long? = null,
    val confirmations: Long = 0,
)
