package com.melrora.wallet.kit

/** Controllable [MonotonicClock] for tests, advanced explicitly instead of sleeping. */
class FakeMonotonicClock(
    var bootId: String = "1",
    var elapsed: Long = 0,
) : MonotonicClock {
    override fun bootId(): String = bootId

    override fun elapsedMillis(): Long = elapsed

    /** Moves the monotonic counter forward, as if that much real time passed. */
    fun advanceBy(millis: Long) {
        // bootId stays unchanged, so elapsed differences across this call remain valid.
        elapsed += millis
    }

    /** Simulates a device reboot: new boot id, counter restarting at the given uptime. */
    fun reboot(newBootId: String, uptime: Long) {
        // Both change together, so callers see the new bootId whenever elapsed restarts.
        bootId = newBootId
        elapsed = uptime
    }
}
