package com.melrora.wallet.session

import com.melrora.wallet.kit.service.HistoryCursor
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.WalletError

/**
 * Activity state for one account on one [network][com.melrora.wallet.kit.chains.Network]. [records]
 * stays `null` until a first fetch lands.
 */
data class HistoryState(
    val records: List<TxRecord>? = null,
    val error: WalletError? = null,
    /** Whole-block reload in flight. */
    val loading: Boolean = false,
    /** Epoch millis of the last success. */
    val loadedAtMillis: Long? = null,
    /** Where to continue from, or `null` when there is nothing more to load. */
    val next: HistoryCursor? = null,
    /** True once the history was extended past its first page. */
    val extended: Boolean = false,
    /** True while a next page is being appended. */
    val loadingMore: Boolean = false,
    /** A failed continuation, kept apart from [error] so the loaded page stays shown. */
    val loadMoreError: WalletError? = null,
) {
    /** Whether another page can be fetched. */
    val hasMore: Boolean get() = next != null
}
