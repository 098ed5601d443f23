package com.melrora.wallet.ui.onboarding

/**
 * State for the create-a-new-wallet flow: the intro acknowledgements, showing the
 * generated phrase, and spot-checking words from it before the wallet is added.
 */
data class CreateWalletUiState(
    val step: CreateStep = CreateStep.INTRO,
    /** Indices of the acknowledgements the user has checked. */
    val acknowledged: Set<Int> = emptySet(),
    /** The generated phrase words. */
    val words: List<String> = emptyList(),
    val revealed: Boolean = false,
    val challenges: List<VerifyChallenge> = emptyList(),
    val challengeIndex: Int = 0,
    val wrongCount: Int = 0,
    /** Whether the wrong-answer error is shown. */
    val showError: Boolean = false,
    val verified: Boolean = false,
    val saving: Boolean = false,
    /** Why adding the generated wallet failed. Null when not failed. */
    val addFailure: AddWalletFailure? = null,
) {
    /**
     * A set, so checking the same acknowledgement twice still counts once toward the three.
     */
    val allAcknowledged: Boolean get() = acknowledged.size == ACKNOWLEDGEMENTS
    /**
     * Null when challenges is empty or challengeIndex has passed the end, e.g. index 3 with CHECKS
     * = 3.
     */
    val challenge: VerifyChallenge? get() = challenges.getOrNull(challengeIndex)

    companion object {
        /** Number of acknowledgements the user must check. */
        const val ACKNOWLEDGEMENTS: Int = 3
        /** Number of spot-check challenges. */
        const val CHECKS: Int = 3
    }
}
