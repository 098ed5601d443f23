package com.melrora.wallet.ui.wallets

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Lets a resume effect supply a pause handler that deliberately does nothing on pause.
 */
class PauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to do on pause; re-authentication is requested when the screen is disposed.
    }
}
