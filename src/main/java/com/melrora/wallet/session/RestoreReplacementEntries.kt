package com.melrora.wallet.session

import com.melrora.wallet.kit.service.TxReplacementEntry
import com.melrora.wallet.kit.service.TxReplacementLog

/** Restores the persisted replacement timeline. */
suspend fun restoreReplacementEntries(log: TxReplacementLog): List<TxReplacementEntry> = log.load()
