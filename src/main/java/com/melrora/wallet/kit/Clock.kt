package com.melrora.wallet.kit

/**
 * Wall-clock time source, injectable so tests can substitute a controlled source such as
 * [FakeClock]. Timestamps carry epoch milliseconds.
 */
fun interface Clock {
    /**
     * Wall time can be reset backwards, so measure intervals with MonotonicClock instead.
     */
    fun nowMillis(): Long

    companion object {
        /** The real clock. */
        val system: Clock = Clock { java.lang.System.currentTimeMillis() }
    }
}
