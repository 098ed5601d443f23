/*
 * Holds one token transfer decoded from JSON, with every field optional and a hash that accepts
 * either of two key names.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so a payload missing any key still decodes.
 */
@Serializable
data class BlockscoutTokenTransfer(
    @SerialName("transaction_hash") val transactionHash: String? = null,
    @SerialName("tx_hash") val legacyTxHash: String? = null,
    val from: BlockscoutAddressRef? = null,
    val to: BlockscoutAddressRef? = null,
    val total: BlockscoutTotal? = null,
    val token: BlockscoutToken? = null,
    val timestamp: String? = null,
    @SerialName("block_number") val blockNumber: Long? = null,
    @SerialName("log_index") val logIndex: Int? = null,
) {
    /**
     * Prefers transaction_hash, falls back to tx_hash, and is null only when both are absent.
     */
    val hash: String? get() = transactionHash ?: legacyTxHash
}
