package com.melrora.wallet.kit.tron

/**
 * A decoded TRON transaction `raw_data`. Produced by [TronTransactionDecoder].
 */
class TronRawTransaction(
    val refBlockBytes: ByteArray,
    val refBlockNum: Long,
    val refBlockHash: ByteArray,
    val expiration: Long,
    val timestamp: Long,
    val feeLimit: Long,
    val data: ByteArray,
    val contracts: List<TronContract>,
    /** How many `auths` entries (field 9) the raw data carries. */
    val authCount: Int,
    /** Whether the raw data carries `scripts` (field 12). */
    val hasScripts: Boolean,
)
