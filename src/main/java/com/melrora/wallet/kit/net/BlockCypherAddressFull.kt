package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable

/**
 * BlockCypher address response — the address's transactions and whether more exist.
 */
@Serializable
data class BlockCypherAddressFull(
    val address: String? = null,
    val txs    : List<BlockCypherTransaction> = emptyList(),
    val hasMore: Boolean = false
)
