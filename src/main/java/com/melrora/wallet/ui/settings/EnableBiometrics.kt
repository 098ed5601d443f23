/*
 * Wraps Biometrics.enable for settings code.
 */
package com.melrora.wallet.ui.settings

import androidx.fragment.app.FragmentActivity

import com.melrora.wallet.data.BiometricGuard
import com.melrora.wallet.ui.auth.Biometrics

/**
 * Passes the activity, guard and both strings through unchanged and returns whatever
 * Biometrics.enable returns.
 */
internal suspend fun enableBiometrics(
    activity: FragmentActivity,
    biometricGuard: BiometricGuard,
    enableReason: String,
    usePasscode: String,
) = Biometrics.enable(activity, biometricGuard, enableReason, usePasscode)
