package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.Serializable

/** A transaction as returned by the Esplora HTTP API. */
@Serializable
data class EsploraTransaction(
    val txid: String,
    val vin: List<EsploraVin> = emptyList(),
    val vout: List<EsploraVout> = emptyList(),
    @Serializable(with = BigIntegerSerializer::class)
    val fee: BigInteger = BigInteger.ZERO,
    val status: EsploraStatus = EsploraStatus(),
    val weight: Long? = null,
)
