package com.melrora.wallet.kit.security

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.MonotonicClock
import kotlin.math.max
import kotlin.math.min

/**
 * The passphrase lockout schedule, derived purely from a [LockoutState], a monotonic
 * clock, and a wall clock.
 *
 * Lockouts fire only after [lockoutThreshold] consecutive failures, then back off along
 * [durationsMillis]: with the defaults the 5th failure locks 1 min, the 6th 5 min, the
 * 7th 15 min, the 8th 1 h, and every failure thereafter holds the 1 h cap. Within the
 * same boot a lock runs off the monotonic clock; across a reboot it lasts until both the
 * time since boot and the wall-clock time since locking cover it, and never longer than
 * its duration.
 */
class LockoutPolicy(
    private val clock: MonotonicClock,
    private val wallClock: Clock = Clock.system,
    val lockoutThreshold: Int = 5,
    val durationsMillis: List<Long> = DEFAULT_DURATIONS,
) {
    /** The current status derived from [state]. */
    fun status(state: LockoutState): LockStatus {
        val remaining = remaining(state)
        return if (remaining > 0) LockStatus.LockedOut(remaining)
        else LockStatus.Unlocked(attemptsBeforeLockout(state))
    }

    /**
     * Returns the state after one more failed unlock: counts the attempt, and once the
     * [lockoutThreshold] is reached starts the next lock of the schedule, anchored to
     * both the monotonic **and** the wall clock. While a lock is active the state is
     * returned unchanged.
     */
    fun recordFailure(state: LockoutState): LockoutState {
        // Failures during an active lock are not counted, so repeated tries cannot climb the
        // schedule faster.
        if (remaining(state) > 0) return state
        val failures = state.failedAttempts + 1
        // With threshold 5: the 4th failure gives -1 (no lock), the 5th index 0 (1 min), the 9th
        // index 4, clamped to 3 (60 min).
        val lockIndex = failures - lockoutThreshold
        if (lockIndex < 0) return LockoutState(failedAttempts = failures)
        // durationsMillis must be non-empty, or lastIndex is -1 and the lookup throws.
        val duration = durationsMillis[min(lockIndex, durationsMillis.lastIndex)]
        return LockoutState(
            failedAttempts = failures,
            lockDurationMillis = duration,
            lockedAtElapsedMillis = clock.elapsedMillis(),
            lockedBootId = clock.bootId(),
            lockedAtWallMillis = wallClock.nowMillis(),
        )
    }

    /** Returns the state after a successful unlock: the attempt counter and any lock reset to zero. */
    @Suppress("FunctionOnlyReturningConstant") // a named transition, the opposite of recordFailure
    fun recordSuccess(): LockoutState = LockoutState()

    /**
     * Rebases a legacy [LockoutState] (one locked with no timer anchor) onto this
     * process's clocks, so its full [LockoutState.lockDurationMillis] runs from now.
     */
    fun migrate(state: LockoutState): LockoutState = if (state.isLegacyLock) {
        state.copy(
            lockedUntilMillis = 0L,
            lockedAtElapsedMillis = clock.elapsedMillis(),
            lockedBootId = clock.bootId(),
            lockedAtWallMillis = wallClock.nowMillis(),
        )
    } else {
        state
    }

    private fun remaining(state: LockoutState): Long {
        if (state.lockDurationMillis <= 0L) return 0L
        if (state.isLegacyLock) return state.lockDurationMillis // not yet migrated; treated as fully active
        val duration = state.lockDurationMillis
        val now = clock.elapsedMillis()
        val currentBootId = clock.bootId()
        // Boot ids decide only when both are known.
        val sameBoot = if (currentBootId != null && state.lockedBootId != null) {
            currentBootId == state.lockedBootId
        } else {
            now >= state.lockedAtElapsedMillis // no boot id: a regression reads as a reboot
        }
        // Example: locked at elapsed 10_000 for 60_000, now 40_000 leaves 30_000; the clamp keeps
        // an earlier now from exceeding the full duration.
        if (sameBoot) return (duration - (now - state.lockedAtElapsedMillis)).coerceIn(0L, duration)
        // Cross-boot: the lock holds the larger of the remainder since boot and the
        // wall-clock remainder, capped at its full duration.
        val monotonicRemaining = duration - now
        // With no wall anchor only the since-boot remainder applies.
        val wallRemaining = if (state.lockedAtWallMillis > 0L) {
            duration - (wallClock.nowMillis() - state.lockedAtWallMillis)
        } else {
            0L
        }
        return max(monotonicRemaining, wallRemaining).coerceIn(0L, duration)
    }

    /**
     * Floors at zero once failures reach or pass the threshold.
     */
    private fun attemptsBeforeLockout(state: LockoutState): Int =
        maxOf(0, lockoutThreshold - state.failedAttempts)

    public companion object {
        private const val MINUTE = 60_000L

        /** The default backoff schedule: 1, 5, 15, then the 60-minute cap. */
        public val DEFAULT_DURATIONS: List<Long> = listOf(
            MINUTE,
            5 * MINUTE,
            15 * MINUTE,
            60 * MINUTE,
        )
    }
}
