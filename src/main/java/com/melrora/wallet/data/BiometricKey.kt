package com.melrora.wallet.data

import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException

/**
 * The keystore seam behind the biometric-unlock convenience key, used by
 * [BiometricGuard].
 */
interface BiometricKey {
    /** (Re)create the key for enrolment, replacing any existing one. */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun create()

    /** A Cipher bound to the key, or why it cannot be obtained ([BiometricKeyState]). */
    fun cipher(): BiometricKeyState

    /** Remove the key. */
    fun delete()
}
