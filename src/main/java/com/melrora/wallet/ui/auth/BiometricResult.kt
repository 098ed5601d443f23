package com.melrora.wallet.ui.auth

/** Result of one biometric prompt session. */
internal sealed interface BiometricResult {
    /**
     * Only Success grants access; AuthGate sends every other result to passcode entry.
     */
    data object Success : BiometricResult

    data object UsePasscode : BiometricResult

    data object Unavailable : BiometricResult

    data object Lockout : BiometricResult
}
