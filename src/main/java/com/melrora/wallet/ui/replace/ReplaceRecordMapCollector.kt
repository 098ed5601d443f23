package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.service.TxRecord
import kotlinx.coroutines.flow.FlowCollector

internal class ReplaceRecordMapCollector(
    private val downstream: FlowCollector<TxRecord?>,
) : FlowCollector<ReplaceUiState> {
    override suspend fun emit(value: ReplaceUiState) {
        // Emits on every state update, even when the record is unchanged.
        downstream.emit(value.record)
    }
}
