package com.melrora.wallet.ui.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Pause/dispose callback of the Settings screen's resume/pause effect. */
internal class SettingsScreenPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on pause and on leaving composition; there is nothing to undo.
     */
    override fun runPauseOrOnDisposeEffect() {
    }
}
