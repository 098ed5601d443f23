package com.melrora.wallet.data

import com.melrora.wallet.kit.security.SettingsStore
import javax.crypto.Cipher

/**
 * Sequencing of the biometric key and the biometric settings flags.
 *
 *   * **Unlocking** uses [cipherForPrompt].
 *   * **Enabling** uses [cipherForEnabling], which (re)creates the key and hands its
 *     cipher. The flag only becomes true via [onEnabled].
 */
class BiometricGuard(
    private val key: BiometricKey,
    private val settings: SettingsStore,
) {
    /**
     * Obtain the cipher to hand to the biometric prompt, reconciling reality:
     * an invalidated key is deleted and `biometricsInvalidated` set; a missing key with the
     * flag still on clears the stale flag. Null when there is no usable key to unlock with.
     */
    suspend fun cipherForPrompt(): Cipher? =
        when (val state = key.cipher()) {
            is BiometricKeyState.Ready -> state.cipher
            // There is no key but the flag may still be on, so clear it to match the keystore.
            BiometricKeyState.Missing -> {
                settings.update { it.copy(biometricsEnabled = false) }
                null
            }
            // Deleting first means a later prompt sees Missing rather than Invalidated again.
            // biometricsInvalidated stays true until onEnabled clears it.
            BiometricKeyState.Invalidated -> {
                key.delete()
                settings.update { it.copy(biometricsEnabled = false, biometricsInvalidated = true) }
                null
            }
            // Both flags are left as they are.
            BiometricKeyState.Unavailable -> null
        }

    /**
     * (Re)create the key and return its cipher for an in-prompt enable. Deletes the
     * key and yields null on any keystore/cipher failure so nothing is left half-enabled.
     */
    fun cipherForEnabling(): Cipher? {
        // Exceptions from create or cipher and any non-Ready state both count as failure.
        val cipher = runCatching { key.create(); key.cipher() }.getOrNull() as? BiometricKeyState.Ready
        if (cipher == null) {
            // A failed enable leaves no key behind, even one create has just made.
            key.delete()
            return null
        }
        return cipher.cipher
    }

    /** Commit a successful enable: flip the flag on and clear the invalidated flag. */
    suspend fun onEnabled() {
        // This is the only place biometricsInvalidated is reset to false.
        settings.update { it.copy(biometricsEnabled = false.not(), biometricsInvalidated = false) }
    }

    /** A failed/cancelled enable: drop the just-created key so no orphan lingers. */
    fun onEnableFailed() = key.delete()

    /** Turn convenience off: drop the key and clear the flag. */
    suspend fun disable() {
        // If the settings update below fails, the next cipherForPrompt sees Missing and clears the
        // flag.
        key.delete()
        settings.update { it.copy(biometricsEnabled = false) }
    }

    /** Drop the key. */
    fun deleteKey() = key.delete()
}
