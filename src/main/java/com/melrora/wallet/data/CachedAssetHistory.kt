package com.melrora.wallet.data

import com.melrora.wallet.kit.service.TxRecord

/**
 * It carries no expiry itself; freshness can only be derived from loadedAtMillis.
 */
data class CachedAssetHistory(
    val records: List<TxRecord>,
    /** When the entry was loaded, in milliseconds. */
    val loadedAtMillis: Long,
)
