/*
 * Turns Android's BiometricPrompt into suspend calls that show a strong-biometric prompt bound to
 * a cipher from BiometricGuard and map the callback to a BiometricResult. authenticate and enable
 * each fetch a cipher from the guard and then share one private prompt routine. enable also
 * reports the outcome back to the guard. Cancelling the calling coroutine dismisses the prompt.
 */
package com.melrora.wallet.ui.auth

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.melrora.wallet.data.BiometricGuard
import java.security.SecureRandom
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Bridges Android's BiometricPrompt to the ciphers provided by [BiometricGuard], keeping all
 * platform-UI concerns in the UI layer.
 */
internal object Biometrics {

    /**
     * Only strong biometrics count, and any status other than success or none-enrolled maps to
     * UNAVAILABLE.
     */
    fun availability(context: Context): BiometricAvailability =
        when (BiometricManager.from(context)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> BiometricAvailability.AVAILABLE
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricAvailability.NOT_ENROLLED
            else -> BiometricAvailability.UNAVAILABLE
        }

    /** Unlock with an enrolled biometric and return the outcome. */
    suspend fun authenticate(
        activity: FragmentActivity,
        guard: BiometricGuard,
        title: String,
        negativeButton: String,
    ): BiometricResult {
        // Unlike enable, this path never reports back to the guard, whatever the outcome.
        val cipher = guard.cipherForPrompt() ?: return BiometricResult.Unavailable
        return prompt(activity, cipher, title, negativeButton)
    }

    /** Prompt with the enabling cipher and report the outcome to the guard. */
    suspend fun enable(
        activity: FragmentActivity,
        guard: BiometricGuard,
        title: String,
        negativeButton: String,
    ): BiometricResult {
        val cipher = guard.cipherForEnabling() ?: return BiometricResult.Unavailable
        val result = prompt(activity, cipher, title, negativeButton)
        // Every completed prompt reports to the guard, so Lockout and UsePasscode also call
        // onEnableFailed. Neither method is called when cipherForEnabling returns null.
        if (result == BiometricResult.Success) guard.onEnabled() else guard.onEnableFailed()
        return result
    }

    private suspend fun prompt(
        activity: FragmentActivity,
        cipher: Cipher,
        title: String,
        negativeButton: String,
    ): BiometricResult = suspendCancellableCoroutine { cont ->
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // The challenge content is irrelevant; only whether doFinal completes matters.
                val challenge = ByteArray(16)
                random.nextBytes(challenge)
                // Touch the keystore-bound cipher so auth is cryptographically tied to this key.
                val unlocked = runCatching { result.cryptoObject?.cipher?.doFinal(challenge) }
                    .getOrNull() != null
                // A recognised biometric still yields UsePasscode if the crypto object or cipher
                // is null or doFinal throws.
                if (cont.isActive) cont.resume(if (unlocked) BiometricResult.Success else BiometricResult.UsePasscode)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Lockouts become Lockout. Everything else not listed, including the negative
                // button or a user cancel, falls back to UsePasscode.
                val mapped = when (errorCode) {
                    BiometricPrompt.ERROR_HW_UNAVAILABLE,
                    BiometricPrompt.ERROR_NO_BIOMETRICS,
                    BiometricPrompt.ERROR_HW_NOT_PRESENT,
                    BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> BiometricResult.Unavailable
                    BiometricPrompt.ERROR_LOCKOUT, BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> BiometricResult.Lockout
                    else -> BiometricResult.UsePasscode
                }
                // The isActive check avoids resuming twice or after the coroutine was cancelled.
                if (cont.isActive) cont.resume(mapped)
            }
        }
        // Callbacks are delivered on the activity's main executor.
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setNegativeButtonText(negativeButton)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG,
            )
            // With no device-credential fallback we need a negative (cancel) button.
            .setConfirmationRequired(false)
            .build()
        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
        // Cancellation dismisses the system prompt; any callback arriving afterwards is ignored
        // through isActive.
        cont.invokeOnCancellation { prompt.cancelAuthentication() }
    }

    /**
     * A single SecureRandom is shared by every prompt of this object, used only for challenge
     * bytes.
     */
    private val random = SecureRandom()
}
