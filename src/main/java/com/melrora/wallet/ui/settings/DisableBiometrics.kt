/*
 * Delegates to the guard's disable call, suspending until it finishes.
 */
package com.melrora.wallet.ui.settings

import com.melrora.wallet.data.BiometricGuard

suspend fun disableBiometrics(biometricGuard: BiometricGuard) {
    biometricGuard.disable()
}
