package com.melrora.wallet.kit.service

/** Newest first by timestamp; records without one sort first. */
internal class TronAdapterTokenHistoryComparator : Comparator<TxRecord> {
    /**
     * A missing timestamp counts as Long.MAX_VALUE, so it ranks as newest.
     */
    override fun compare(a: TxRecord, b: TxRecord): Int =
        compareValues(b.timestampMillis ?: Long.MAX_VALUE, a.timestampMillis ?: Long.MAX_VALUE)
}
