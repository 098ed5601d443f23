package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.service.TxRecord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collection of this flow starts a new collection of upstream, with every value passing
 * through TxRecordCollector.
 */
class TxRecordFlow<T>(private val upstream: Flow<T>) : Flow<TxRecord> {

    override suspend fun collect(collector: FlowCollector<TxRecord>) {
        upstream.collect(TxRecordCollector(collector))
    }
}
