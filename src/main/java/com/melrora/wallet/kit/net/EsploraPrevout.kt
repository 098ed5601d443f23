/*
 * Decodes a previous output's address, amount and script from JSON, renaming the snake_case keys
 * to Kotlin property names.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EsploraPrevout(
    @SerialName("scriptpubkey_address") val address: String? = null,
    @Serializable(with = BigIntegerSerializer::class) val value: BigInteger = BigInteger.ZERO,
    @SerialName("scriptpubkey") val scriptPubKey: String? = null,
)
