package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.session.HistoryState
import kotlinx.coroutines.flow.FlowCollector

internal class ReplaceHistoryMapCollector(
    private val downstream: FlowCollector<TxRecord?>,
    private val viewModel: ReplaceViewModel,
) : FlowCollector<Map<AssetId, HistoryState>> {
    override suspend fun emit(value: Map<AssetId, HistoryState>) {
        // Emits null when the asset has no history or no record matches recordId.
        downstream.emit(value[viewModel.assetId]?.records?.firstOrNull { it.id == viewModel.recordId })
    }
}
