package com.melrora.wallet.kit.net

/** The outcome of broadcasting a TRON transaction. */
data class TronBroadcastResult(
    val accepted: Boolean,
    val txId: String?,
    val code: String?,
    val message: String?,
)
