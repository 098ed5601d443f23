package com.melrora.wallet.kit.security

import kotlinx.serialization.Serializable

/**
 * Persisted throttle state for one credential: the failed-attempt count and, when a lockout
 * is in force, its deadline, duration and the clocks/boot id recorded when it started.
 * Every field has a default so older or partial payloads still decode.
 */
@Serializable
data class LockoutState(
    val failedAttempts: Int = 0,
    val lockedUntilMillis: Long = 0L,
    val lockDurationMillis: Long = 0L,
    val lockedAtElapsedMillis: Long = 0L,
    val lockedBootId: String? = null,
    val lockedAtWallMillis: Long = 0L,
) {
    /**
     * True for a lock that has a deadline in [lockedUntilMillis] but neither an elapsed-time
     * record nor a boot id.
     */
    internal val isLegacyLock: Boolean
        get() = lockedUntilMillis > 0L &&
            lockedAtElapsedMillis == 0L &&
            lockedBootId == null
}
