package com.melrora.wallet.kit.security

/**
 * Outcome of a passcode attempt, returned as a value so the caller can show remaining
 * attempts or a lockout timer.
 */
sealed interface PasscodeCheck {

    /** The passcode was correct. */
    data object Success : PasscodeCheck

    /** Wrong passcode. */
    data class Wrong(
        val attemptsBeforeLockout: Int,
        /** Lockout time in milliseconds that now applies. */
        val lockedOutMillis: Long,
    ) : PasscodeCheck

    /** A lockout is in force. */
    data class LockedOut(val remainingMillis: Long) : PasscodeCheck
}
