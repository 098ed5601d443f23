package com.melrora.wallet.ui.activity

import com.melrora.wallet.kit.service.TxRecord

/** One section of the Activity list: its key and the records under it. */
data class ActivitySection(
    val key: ActivitySectionKey,
    val records: List<TxRecord>,
)
