package com.melrora.wallet.ui.replace

import com.melrora.wallet.session.HistoryState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Narrows the per-asset history map to the model's asset, emitting null when that asset has no
 * entry.
 */
class HistoryFlow(
    private val upstream: Flow<Map<String, HistoryState>>,
    private val model: ReplaceViewModel,
) : Flow<HistoryState?> {

    override suspend fun collect(collector: FlowCollector<HistoryState?>) {
        upstream.collect(AssetHistoryCollector(collector, model))
    }
}
