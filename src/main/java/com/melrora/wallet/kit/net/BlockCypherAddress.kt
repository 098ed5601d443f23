/*
 * Decodes an address summary with kotlinx.serialization, mapping snake_case keys through
 * SerialName and reading the balance into a BigInteger via BigIntegerSerializer.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes, with empty lists, a null
 * balance and hasMore false.
 */
@Serializable
data class BlockCypherAddress(
    val address: String? = null,
    @SerialName("final_balance") @Serializable(with = BigIntegerSerializer::class) val finalBalance: BigInteger? = null,
    val txrefs: List<BlockCypherTxRef> = emptyList(),
    @SerialName("unconfirmed_txrefs") val unconfirmedTxrefs: List<BlockCypherTxRef> = emptyList(),
    val hasMore: Boolean = false,
)
