/*
 * Holds one transaction as an immutable value for an asset, with most optional details defaulting
 * to null, false or a transfer kind, and derives a string key for the record.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import java.math.BigInteger

data class TxRecord(
    val asset: Asset,
    val hash: String,
    val direction: TxDirection,
    val amount: BigInteger,
    val fee: BigInteger?,
    val feeAsset: Asset,
    val counterparty: String?,
    val timestampMillis: Long?,
    val status: TxStatus,
    val confirmations: Long?,
    val explorerUrl: String,
    val logIndex: Int? = null,
    val replacement: TxReplacementMark? = null,
    val destinationTag: Long? = null,
    val failureReason: TxFailureReason? = null,
    val kind: TxKind = TxKind.TRANSFER,
    val comment: String? = null,
    val returned: Boolean = false,
    val broadcastAtMillis: Long? = null,
    val notFound: Boolean = false,
) {
    /**
     * Lowercasing the hash makes hashes that differ only in letter case give the same key, and a
     * missing log index becomes -1, so asset id "eth", hash "0xAB" and no log index give
     * "eth:0xab:-1:" followed by the direction.
     */
    val id: String get() = "${asset.id}:${hash.lowercase()}:${logIndex ?: -1}:$direction"
}
