package com.melrora.wallet.kit.net

import com.melrora.wallet.kit.chains.RateLimit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Per-host pacing: [MAX_CONCURRENT_PER_HOST] in-flight requests at most, plus the host's
 * minimum start-to-start interval taken from its [RateLimit]. Hosts without a rule are
 * unconstrained.
 */
class HostPacer(
    private val rules: Map<String, RateLimit>,
    private val nowMillis: () -> Long,
) {
    private val hosts = ConcurrentHashMap<String, HostState>()

    /** The network's rate rule, or null for hosts without one. */
    fun rule(host: String): RateLimit? = rules[host]

    suspend fun <T> run(host: String, block: suspend () -> T): T {
        val state = hosts.getOrPut(host) { HostState() }
        // Every host takes a permit, ruled or not; only the start spacing needs a rule.
        return state.slots.withPermit {
            val minInterval = rules[host]?.minIntervalMillis

            if (minInterval != null && minInterval > 0) {
                state.spacing.withLock {
                    // A host's first call has no lastStart and starts at once. Example: last 1000,
                    // interval 500, now 1200 waits 300 ms.
                    state.lastStart?.let { last ->
                        val wait = last + minInterval - nowMillis()
                        if (wait > 0) delay(wait)
                    }

                    // Read after the delay, still under the lock, so the next caller measures from
                    // this actual start.
                    state.lastStart = nowMillis()
                }
            }

            // Runs outside the lock, so two permitted calls can overlap.
            block()
        }
    }

    private class HostState {
        @Volatile var lastStart: Long? = null
        val slots = Semaphore(MAX_CONCURRENT_PER_HOST)
        val spacing = Mutex()
    }

    companion object {
        const val MAX_CONCURRENT_PER_HOST = 2
    }
}
