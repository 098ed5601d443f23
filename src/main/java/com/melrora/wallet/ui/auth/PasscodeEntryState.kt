package com.melrora.wallet.ui.auth

internal data class PasscodeEntryState(
    /** How many digits are in the buffer; nothing else about them. */
    val entered: Int = 0,
    val verifying: Boolean = false,
    /** Incremented on every wrong attempt. */
    val wrongCount: Int = 0,
    /** Null until there is something worth saying about what is left. */
    val attemptsLeft: Int? = null,
    /** Non-zero while a lockout is in force; ticks down during it. */
    val lockedOutMillis: Long = 0,
    val succeeded: Boolean = false,
) {
    /**
     * Derived rather than stored, so it cannot disagree with lockedOutMillis; zero or below means
     * no lockout.
     */
    val lockedOut: Boolean get() = lockedOutMillis > 0
}
