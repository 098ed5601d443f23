package com.melrora.wallet.data

import javax.crypto.Cipher

/**
 * The convenience key's self-reported state. [Ready] holds the cipher bound to the key;
 * [Invalidated] is the state to act on; [Unavailable] means no usable key.
 */
sealed interface BiometricKeyState {
    /**
     * This is a plain class, so two Ready values compare by identity, not by cipher.
     */
    class Ready(val cipher: Cipher) : BiometricKeyState

    data object Missing : BiometricKeyState

    data object Invalidated : BiometricKeyState

    data object Unavailable : BiometricKeyState
}
