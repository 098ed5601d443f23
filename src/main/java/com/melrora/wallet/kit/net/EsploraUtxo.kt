/*
 * Holds one unspent output decoded by kotlinx.serialization; value goes through
 * BigIntegerSerializer, and a missing status becomes a default EsploraStatus.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.Serializable

@Serializable
data class EsploraUtxo(
    val txid: String,
    val vout: Int,
    @Serializable(with = BigIntegerSerializer::class) val value: BigInteger,
    val status: EsploraStatus = EsploraStatus(),
)
