package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/** Fans the per-asset reads out concurrently; how many run at once is bounded by the shared [slots] semaphore. */
internal suspend fun readBalances(
    wanted: List<Asset>,
    slots: Semaphore,
    adapter: TronAdapter,
    owner: String,
): List<Pair<Asset, BalanceReading>> = coroutineScope {
    // Results follow the order of wanted; an exception escaping one read cancels the rest and
    // fails the call.
    wanted
        .map { asset -> async { fetchBalanceReading(slots, asset, adapter, owner) } }
        .awaitAll()
}
