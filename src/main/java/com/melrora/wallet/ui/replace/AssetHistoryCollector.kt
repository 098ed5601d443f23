package com.melrora.wallet.ui.replace

import com.melrora.wallet.session.HistoryState

import kotlinx.coroutines.flow.FlowCollector

class AssetHistoryCollector<T>(
    private val downstream: FlowCollector<HistoryState?>,
    private val model: ReplaceViewModel,
) : FlowCollector<Map<String, HistoryState>> {

    override suspend fun emit(value: Map<String, HistoryState>) {
        // assetId is read on each emitted map, not captured when the collector is created.
        downstream.emit(value[model.assetId])
    }
}
