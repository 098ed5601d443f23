/*
 * Immutable state for the backup verification screen: the current step, the phrase words, progress
 * through the challenges, and the load and save flags.
 */
package com.melrora.wallet.ui.wallets

import com.melrora.wallet.ui.onboarding.VerifyChallenge

data class VerifyBackupUiState(
    val step: VerifyBackupStep = VerifyBackupStep.INTRO,
    val words: List<String> = emptyList(),
    val revealed: Boolean = false,
    val challenges: List<VerifyChallenge> = emptyList(),
    val challengeIndex: Int = 0,
    val showError: Boolean = false,
    val verified: Boolean = false,
    val loading: Boolean = false,
    val loadFailed: Boolean = false,
    val keyInvalidated: Boolean = false,
    val saving: Boolean = false,
    val saveFailed: Boolean = false,
    val done: Boolean = false,
) {
    /**
     * Returns null instead of throwing when challengeIndex is out of range, e.g. index 0 with no
     * challenges, or index 3 with three.
     */
    val challenge: VerifyChallenge?
        get() = challenges.getOrNull(challengeIndex)
}
