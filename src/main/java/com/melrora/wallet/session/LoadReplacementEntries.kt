package com.melrora.wallet.session

import com.melrora.wallet.kit.service.TxReplacementEntry
import com.melrora.wallet.kit.service.TxReplacementLog

/** Loads the persisted replacement timeline. */
suspend fun loadReplacementEntries(log: TxReplacementLog): List<TxReplacementEntry> = log.load()
