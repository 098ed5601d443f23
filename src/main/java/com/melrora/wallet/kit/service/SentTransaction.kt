/*
 * Records one outgoing transfer as an immutable serializable value, with amount and fee kept as
 * strings and network-specific fields left null when they don't apply.
 */
package com.melrora.wallet.kit.service

import kotlinx.serialization.Serializable

/**
 * Fields with defaults are optional when decoding, so input lacking status yields "PENDING" and
 * each missing nullable field becomes null; kotlinx.serialization by default omits fields still at
 * their default when encoding.
 */
@Serializable
public data class SentTransaction(
    public val networkId: String,
    public val assetId: String,
    public val hash: String,
    public val from: String,
    public val to: String,
    public val amount: String,
    public val fee: String,
    public val createdAtMillis: Long,
    public val status: String = "PENDING",
    public val settledAtMillis: Long? = null,
    public val destinationTag: Long? = null,
    public val minLedger: Long? = null,
    public val lastLedgerSequence: Long? = null,
    public val failureReason: String? = null,
    public val lastValidBlockHeight: Long? = null,
    public val seqno: Long? = null,
    public val validUntil: Long? = null,
    public val jettonMaster: String? = null,
    public val comment: String? = null,
    public val indexedHash: String? = null,
)
