package com.melrora.wallet.kit

/**
 * A controllable time source for tests, advanced explicitly instead of sleeping.
 */
class FakeClock(var now: Long = 0L) : Clock {
    override fun nowMillis(): Long = now

    /**
     * A negative value moves time backwards, as a reset wall clock can.
     */
    fun advanceBy(millis: Long) {
        now += millis
    }
}
