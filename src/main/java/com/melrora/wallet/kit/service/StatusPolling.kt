package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Network

/**
 * Adaptive pending-status polling: the interval follows the network's poll interval, clamped to a floor
 * and a ceiling.
 */
object StatusPolling {

    /** 1s floor. */
    const val MIN_INTERVAL_MILLIS = 1_000L

    /** 60s ceiling. */
    const val SLOW_INTERVAL_MILLIS = 60_000L

    /** Pending for longer than 10 min: poll at the ceiling. */
    const val BACKOFF_AFTER_MILLIS = 10 * 60 * 1000L

    /** Pending age after which a transaction counts as not found. */
    const val NOT_FOUND_AFTER_MILLIS = 30 * 60 * 1000L

    /**
     * The network's poll interval, floored at [MIN_INTERVAL_MILLIS], ceilinged at [SLOW_INTERVAL_MILLIS]; past
     * [BACKOFF_AFTER_MILLIS] pending, probes drop to the ceiling.
     */
    fun intervalMillis(network: Network, pendingForMillis: Long): Long =
        if (pendingForMillis >= BACKOFF_AFTER_MILLIS) {
            // Past the backoff age, the network interval is ignored entirely.
            SLOW_INTERVAL_MILLIS
        } else {
            (network.pollIntervalSeconds * 1_000L).coerceIn(MIN_INTERVAL_MILLIS, SLOW_INTERVAL_MILLIS)
        }

    /** finalitySeconds / 10, clamped between the poll interval and [SLOW_INTERVAL_MILLIS]. */
    fun finalityCheckMillis(network: Network): Long {
        // With pendingForMillis at 0 the floor is the clamped poll interval, never above the
        // ceiling, so coerceIn cannot throw.
        val floor = intervalMillis(network, pendingForMillis = 0)
        // finalitySeconds * 100 is finalitySeconds / 10 in millis: 300 s gives 30_000 ms, and 900
        // s hits the 60_000 ceiling.
        return (network.finalitySeconds * 100L).coerceIn(floor, SLOW_INTERVAL_MILLIS)
    }
}
