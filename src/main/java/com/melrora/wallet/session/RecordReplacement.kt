package com.melrora.wallet.session

import com.melrora.wallet.kit.service.BroadcastResult
import com.melrora.wallet.kit.service.SignedTransaction
import com.melrora.wallet.kit.service.TxReplacementEntry
import com.melrora.wallet.kit.service.TxReplacementLog

/** Records a replacement attempt's outcome in the [log]; returns the entry. */
suspend fun recordReplacement(
    log: TxReplacementLog,
    transaction: SignedTransaction,
    result: BroadcastResult,
): TxReplacementEntry? = log.record(transaction, result is BroadcastResult.Sent)
