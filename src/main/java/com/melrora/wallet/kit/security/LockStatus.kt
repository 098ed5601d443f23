package com.melrora.wallet.kit.security

/**
 * The current lockout state. Decode a lockout into a countdown in the UI — never by
 * parsing an error message.
 */
public sealed interface LockStatus {

    /**
     * Passphrase attempts are allowed; [attemptsBeforeLockout] counts down toward the
     * next lockout.
     */
    public data class Unlocked(val attemptsBeforeLockout: Int) : LockStatus

    /** Unlock attempts are rejected until [remainingMillis] elapses. */
    public data class LockedOut(val remainingMillis: Long) : LockStatus
}
