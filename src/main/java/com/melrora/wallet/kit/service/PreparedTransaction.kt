package com.melrora.wallet.kit.service

/**
 * A transaction that has been fully built and is ready to sign and broadcast.
 */
class PreparedTransaction internal constructor(
    val id: String,
    val request: SendRequest,
    val summary: ReviewSummary,
    val createdAtMillis: Long,
    /** Opaque, chain-typed material consumed by the engine's internal signer. */
    internal val payload: PreparedPayload,
) {
    /**
     * Prints only the id and the asset id, so the summary and the signing payload stay out of
     * logs.
     */
    override fun toString(): String = "PreparedTransaction($id, ${request.asset.id})"
}
