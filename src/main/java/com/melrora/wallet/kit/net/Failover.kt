package com.melrora.wallet.kit.net

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.SerializationException

/**
 * Read-path resilience: endpoints are tried in the order given by the client's endpoint health, if any. A retryable failure
 * ([NetworkException.isRetryable]) fails over to the next endpoint; a non-retryable one is rethrown WITHOUT trying others.
 * An HTTP 429 is first retried once after the delay reported by [ManagedHttpClient.retryAfter429Millis]. [block] receives an endpoint.
 */
suspend fun <E, T> HttpClient.readFailover(
    endpoints: List<E>,
    urlOf: (E) -> String,
    block: suspend (E) -> T,
): T {
    require(endpoints.isNotEmpty())
    val managed = this as? ManagedHttpClient
    val health = managed?.health
    // A plain HttpClient keeps the given order and records no health.
    val ordered = health?.order(endpoints, urlOf) ?: endpoints
    var last: NetworkException? = null
    for (ep in ordered) {
        val url = urlOf(ep)
        try {
            val r = attempt(ep, block)
            health?.markHealthy(url)
            return r
        } catch (e: NetworkException) {
            // Honour 429 + Retry-After once before failing over.
            if (e is NetworkException.Http && e.code == 429 && managed != null) {
                val wait = managed.retryAfter429Millis(url)
                // Without a reported delay, the 429 is handled like any other failure.
                if (wait != null) {
                    delay(wait)
                    try {
                        val r = attempt(ep, block)
                        health?.markHealthy(url)
                        return r
                    } catch (e2: NetworkException) {
                        // A second 429 is not waited on again; it fails over if retryable.
                        if (!e2.isRetryable) throw e2
                        health?.markFailed(url)
                        last = e2
                        // Skips the outer handling, so the endpoint is marked failed once and the
                        // second failure, not the 429, becomes the last error.
                        continue
                    }
                }
            }
            if (!e.isRetryable) throw e // deterministic — don't spray other endpoints
            health?.markFailed(url)
            last = e
        }
    }
    // Reached with last null only when the health ordering yields no endpoints, since every
    // attempt otherwise returns, throws or records a failure.
    throw last ?: NetworkException.InvalidResponse("no endpoint")
}

/** String-endpoint sugar: [block] receives the URL itself. */
suspend fun <T> HttpClient.readFailover(
    urls: List<String>,
    block: suspend (String) -> T,
): T = readFailover(urls, { it }, block)

/** Runs one endpoint, mapping decode/validation failures to [NetworkException.InvalidResponse]. */
private suspend fun <E, T> attempt(
    ep: E,
    block: suspend (E) -> T,
): T {
    return try {
        block(ep)
    } catch (e: CancellationException) {
        throw e // structured concurrency: never mask cancellation as a failover error
    } catch (e: NetworkException) {
        throw e
    } catch (e: SerializationException) {
        throw NetworkException.InvalidResponse("schema", e)
    } catch (e: IllegalArgumentException) {
        throw NetworkException.InvalidResponse("schema", e)
    } catch (e: ArithmeticException) {
        throw NetworkException.InvalidResponse("number", e)
    } catch (e: IndexOutOfBoundsException) {
        throw NetworkException.InvalidResponse("schema", e)
    }
}
