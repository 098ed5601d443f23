package com.melrora.wallet.kit.service

/** Confirmation count of a record's transaction. */
suspend fun UtxoBackend.confirmationsOf(record: TxRecord): Long = confirmations(record.hash)
