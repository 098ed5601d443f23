package com.melrora.wallet.kit.net

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks endpoints that recently failed so they can be skipped until
 * [skipMillis] has passed since the failure.
 */
class EndpointHealth(
    private val nowMillis: () -> Long,
    private val skipMillis: Long = SKIP_MILLIS,
) {
    private val failedUntil = ConcurrentHashMap<String, Long>()

    fun markFailed(endpoint: String) {
        // A repeat failure moves the deadline to now plus skipMillis.
        failedUntil[endpoint] = nowMillis() + skipMillis
    }

    fun markHealthy(endpoint: String) {
        failedUntil.remove(endpoint)
    }

    fun isSkipped(endpoint: String): Boolean {
        val until = failedUntil[endpoint] ?: return false
        // Expiry is checked lazily on read. At exactly the deadline the endpoint counts as usable.
        if (nowMillis() >= until) {
            // The two-argument remove only deletes if the deadline is unchanged, so a concurrent
            // markFailed with a newer deadline survives.
            failedUntil.remove(endpoint, until)
            return false
        }
        return true
    }

    /** [endpoints] in preference order with currently-failed ones last. */
    fun <E> order(endpoints: List<E>, urlOf: (E) -> String): List<E> {
        // partition is stable: healthy endpoints keep the caller's
        // preference order, failed ones queue behind them.
        val (skipped, healthy) = endpoints.partition { isSkipped(urlOf(it)) }
        return healthy + skipped
    }

    companion object {
        const val SKIP_MILLIS = 60_000L
    }
}
