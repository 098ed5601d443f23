package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.Clock
import java.util.UUID

/**
 * Builds `PreparedTransaction`s: holds the [Clock] for the prepare timestamp and assigns each a
 * random UUID id.
 */
internal class PrepareContext(val clock: Clock) {
    /**
     * Each call gets a fresh random id, so preparing one request twice yields distinct
     * transactions.
     */
    fun newPrepared(request: SendRequest, summary: ReviewSummary, payload: PreparedPayload): PreparedTransaction =
        PreparedTransaction(UUID.randomUUID().toString(), request, summary, clock.nowMillis(), payload)
}
