package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.session.HistoryState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes to upstream anew; emits once per history snapshot, null when the record
 * is absent.
 */
internal class ReplaceHistoryFlow(
    private val upstream: Flow<Map<AssetId, HistoryState>>,
    private val viewModel: ReplaceViewModel,
) : Flow<TxRecord?> {
    override suspend fun collect(collector: FlowCollector<TxRecord?>) {
        // Maps each history snapshot to this screen's record.
        upstream.collect(ReplaceHistoryMapCollector(collector, viewModel))
    }
}
