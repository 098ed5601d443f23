package com.melrora.wallet.ui.onboarding

import com.melrora.wallet.ui.auth.PasscodeCreationState

/**
 * done is a one-shot signal; the screen calls onDoneHandled after acting on it.
 */
data class PasscodeSetupUiState(
    val creation: PasscodeCreationState = PasscodeCreationState(),
    val saving: Boolean = false,
    val failed: Boolean = false,
    /**
     * Saving failed because the secure store reported its key as invalidated.
     */
    val keyInvalidated: Boolean = false,
    val done: Boolean = false,
)
