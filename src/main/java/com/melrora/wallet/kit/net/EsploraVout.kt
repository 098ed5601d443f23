package com.melrora.wallet.kit.net

import java.math.BigInteger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an output missing any of these keys still decodes, with value
 * zero.
 */
@Serializable
data class EsploraVout(
    @SerialName("scriptpubkey_address")
    val address: String? = null,
    @Serializable(with = BigIntegerSerializer::class)
    val value: BigInteger = BigInteger.ZERO,
    /** Output script as sent in the `scriptpubkey` field; null when absent. */
    @SerialName("scriptpubkey")
    val scriptPubKey: String? = null,
)
