package com.melrora.wallet.kit.service

/** A signed transaction with its hash, explorer link and chain-specific payload. */
class SignedTransaction internal constructor(
    val prepared: PreparedTransaction,
    val hash: String,
    val explorerUrl: String,
    internal val payload: SignedPayload,
) {
    /**
     * Prints only the asset id, so the hash, link and signed payload stay out of logs.
     */
    override fun toString(): String = "SignedTransaction(${prepared.request.asset.id})"
}
