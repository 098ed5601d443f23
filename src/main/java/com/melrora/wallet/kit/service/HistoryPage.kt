package com.melrora.wallet.kit.service

/** One page of a history read: the [records], plus the [next] page cursor (null when there is no further page). */
public data class HistoryPage(
    val records: List<TxRecord>,
    val next: HistoryCursor?,
)
