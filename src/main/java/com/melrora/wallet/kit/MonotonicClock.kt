package com.melrora.wallet.kit

/**
 * A clock that is monotonic *within one boot*, unlike the wall clock of [Clock].
 * [bootId] exists because that monotonicity is a per-boot property only.
 */
interface MonotonicClock {
    /** This boot's identity — changes across reboots, stable within a single boot. */
    fun bootId(): String?

    /**
     * Milliseconds since this boot. Not comparable across [bootId] changes, since a reboot
     * can make it go backwards.
     */
    fun elapsedMillis(): Long
}
