package com.melrora.wallet.session

import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.TxStatus
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenByDescending

// Pending first, then newest first; records without a timestamp count as newest.
internal val newestFirst: Comparator<TxRecord> =
    compareBy<TxRecord> { it.status != TxStatus.PENDING }
        .thenByDescending { it.timestampMillis ?: Long.MAX_VALUE }
