package com.melrora.wallet.ui.auth

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import com.melrora.wallet.data.BiometricGuard
import com.melrora.wallet.kit.security.WalletSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Biometric gate that falls back to passcode entry through [pending]. */
@Stable
internal class AuthGate(
    private val scope: CoroutineScope,
    private val activity: FragmentActivity?,
    private val settings: State<WalletSettings?>,
    private val guard: BiometricGuard,
    private val titleFor: (AuthReason) -> String,
    private val usePasscode: String,
) {
    /** Authentication request waiting for the passcode fallback. */
    internal var pending by mutableStateOf<PendingAuth?>(null)

    /**
     * Request authentication for [reason]. On biometric success [onResult] receives true,
     * otherwise the request is left in [pending].
     */
    fun authenticate(
        reason: AuthReason,
        allowBiometrics: Boolean = true,
        onResult: (Boolean) -> Unit,
    ) {
        scope.launch {
            // A null settings value counts as biometrics disabled, so the passcode path is used
            // until settings load.
            val useSystem =
                allowBiometrics &&
                    settings.value?.biometricsEnabled == true &&
                    activity != null &&
                    Biometrics.availability(activity) == BiometricAvailability.AVAILABLE
            if (useSystem) {
                // activity is non-null here because useSystem already required it.
                when (Biometrics.authenticate(activity!!, guard, titleFor(reason), usePasscode)) {
                    BiometricResult.Success -> {
                        onResult(true)
                        return@launch
                    }
                    // Every non-success result falls through to the passcode request below rather
                    // than reporting false.
                    BiometricResult.Lockout,
                    BiometricResult.Unavailable,
                    BiometricResult.UsePasscode,
                    -> Unit
                }
            }
            // Reached when biometrics are skipped or fail; onResult is not called here, and this
            // replaces any earlier pending request.
            pending = PendingAuth(reason, onResult)
        }
    }
}
