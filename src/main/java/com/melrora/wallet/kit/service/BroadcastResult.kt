package com.melrora.wallet.kit.service

/** Outcome of broadcast. */
sealed interface BroadcastResult {
    /**
     * Sent and Unknown both carry a hash and explorer link for tracking.
     */
    data class Sent(val hash: String, val explorerUrl: String) : BroadcastResult
    data class Rejected(val error: WalletError, val reason: String?) : BroadcastResult
    /** Outcome not known; the transaction may have been accepted. */
    data class Unknown(val hash: String, val explorerUrl: String) : BroadcastResult
}
