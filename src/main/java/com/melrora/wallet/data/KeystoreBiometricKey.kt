/*
 * Manages one AES-256-GCM key in the Android keystore under a fixed alias: create generates it,
 * cipher opens it as an encrypt-mode Cipher wrapped in a BiometricKeyState, and delete removes it.
 * Until create has run, cipher reports Missing. All three methods share one lazily loaded
 * KeyStore.
 */
package com.melrora.wallet.data

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * The [BiometricKey] in AndroidKeyStore: an AES-GCM key usable only after a strong biometric,
 * invalidated by the OS when a new biometric is enrolled.
 */
class KeystoreBiometricKey : BiometricKey {
    /**
     * AndroidKeyStore must be loaded with a null parameter before any lookup, and lazy does this
     * once, on first use.
     */
    private val keyStore by lazy { KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) } }

    override fun create() {
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and above, a timeout of 0 makes every use of the key need its own
            // strong-biometric authentication.
            spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
        }
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
            init(spec.build())
        }.generateKey()
    }

    override fun cipher(): BiometricKeyState {
        return try {
            // A missing alias, or an entry that is not a secret key, gives Missing rather than an
            // exception.
            val key = keyStore.getKey(KEY_ALIAS, null) as? SecretKey ?: return BiometricKeyState.Missing
            BiometricKeyState.Ready(Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key) })
        } catch (exception: KeyPermanentlyInvalidatedException) {
            // This catch must come before the next one: the invalidation exception is itself a
            // GeneralSecurityException, and would otherwise be reported as Unavailable.
            BiometricKeyState.Invalidated
        } catch (exception: GeneralSecurityException) {
            BiometricKeyState.Unavailable
        }
    }

    override fun delete() {
        if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
    }

    companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "melrora_wallet_biometric_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
