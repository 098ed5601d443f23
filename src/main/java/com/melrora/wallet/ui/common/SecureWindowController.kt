package com.melrora.wallet.ui.common

import android.view.Window
import android.view.WindowManager
import androidx.compose.ui.window.SecureFlagPolicy

/**
 * Ref-counted `FLAG_SECURE` control. Holders acquire while mounted; the flag clears only
 * when the last holder releases, so nested or overlapping screens cannot drop protection
 * early. When [enabled] is false the window flag is never touched.
 */
class SecureWindowController(
    private val window: Window,
    private val enabled: Boolean = true,
) {
    private var holders = 0

    /** Matching dialog policy — compose Dialogs create their own window. */
    val dialogPolicy: SecureFlagPolicy =
        if (enabled) SecureFlagPolicy.SecureOn else SecureFlagPolicy.SecureOff

    fun acquire() {
        // The count still rises when disabled, so acquire and release stay balanced.
        if (holders++ == 0 && enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    fun release() {
        // A release without a matching acquire is ignored, so the count never goes negative and a
        // later acquire still sets the flag.
        if (holders > 0 && --holders == 0 && enabled) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
