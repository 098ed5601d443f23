package com.melrora.wallet.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.wallets.AddWalletResult
import com.melrora.wallet.session.OnboardingSession
import java.security.SecureRandom
import java.util.Random
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the create-wallet flow shared by onboarding ([addWallet] null) and the in-wallet add sheet
 * ([addWallet] set).
 *
 * Onboarding stages the phrase in [OnboardingSession]; the add sheet persists it through [addWallet]
 * at the end of verification, in [commit].
 *
 * [generate] supplies the phrase; it can be replaced to inject a known phrase.
 */
class CreateWalletViewModel(
    private val onboarding: OnboardingSession,
    private val random: Random = SecureRandom(),
    private val addWallet: (suspend (Mnemonic, Boolean) -> AddWalletResult)? = null,
    private val generate: () -> Mnemonic = { Mnemonic.generate() },
) : ViewModel() {

    /** True when this flow adds a wallet through [addWallet] rather than staging it for onboarding. */
    val addsWallet: Boolean get() = addWallet != null

    private val _state = MutableStateFlow(CreateWalletUiState())
    val state: StateFlow<CreateWalletUiState> = _state.asStateFlow()

    private var mnemonic: Mnemonic? = null
    private var lastBackedUp = true

    fun toggleAcknowledgement(index: Int) = _state.update {
        it.copy(
            acknowledged = if (index in it.acknowledged) it.acknowledged - index else it.acknowledged + index,
        )
    }

    fun continueFromIntro() {
        if (!_state.value.allAcknowledged) return
        // The phrase is generated once and reused, so going back to the intro and forward again
        // shows the same words.
        val phrase = mnemonic ?: generate().also { mnemonic = it }
        _state.update { it.copy(step = CreateStep.PHRASE, words = phrase.words, revealed = false) }
    }

    fun setRevealed(revealed: Boolean) = _state.update { it.copy(revealed = revealed) }

    fun continueFromPhrase() {
        val words = _state.value.words
        if (words.isEmpty()) return
        _state.update {
            it.copy(
                step = CreateStep.VERIFY,
                revealed = false,
                challenges = buildChallenges(words),
                challengeIndex = 0,
                showError = false,
            )
        }
    }

    fun pick(word: String) {
        val current = _state.value
        val challenge = current.challenge ?: return
        // Challenge positions are 1-based. A position outside the phrase reads as null and counts
        // as a wrong pick.
        if (current.words.getOrNull(challenge.position - 1) != word) {
            _state.update { it.copy(wrongCount = it.wrongCount + 1, showError = true) }
            return
        }
        val next = current.challengeIndex + 1
        if (next < current.challenges.size) {
            _state.update { it.copy(challengeIndex = next, showError = false) }
        } else if (addWallet != null) {
            _state.update { it.copy(showError = false, verified = true) }
            commit(backedUp = true)
        } else {
            // Onboarding only stages the phrase and flags. Nothing is persisted here.
            onboarding.pending = mnemonic
            onboarding.imported = false
            onboarding.backedUp = true
            _state.update { it.copy(showError = false, verified = true) }
        }
    }

    /** Add-a-wallet only: persists without completing the backup challenge. */
    fun skipVerification() {
        // Skip is only offered from the verify step in the add flow, and never while a persist
        // runs.
        if (addWallet == null || _state.value.step != CreateStep.VERIFY || _state.value.saving) return
        commit(backedUp = false)
    }

    /** Re-runs the persist after a failure, reusing the phrase and the last backup flag. */
    fun retryAdd() {
        // Retry applies only after a reported failure. It also needs the phrase, which success
        // clears.
        if (_state.value.addFailure == null) return
        commit(backedUp = lastBackedUp)
    }

    private fun commit(backedUp: Boolean) {
        val add = addWallet ?: return
        val phrase = mnemonic ?: return
        // Guards against a second persist while one is in flight, such as a double tap or retry
        // racing skip.
        if (_state.value.saving) return
        // Kept so retryAdd repeats the same backed-up choice that failed.
        lastBackedUp = backedUp
        _state.update { it.copy(saving = true, addFailure = null) }
        viewModelScope.launch {
            val failure = try {
                when (add(phrase, backedUp)) {
                    is AddWalletResult.Added -> null
                    AddWalletResult.LimitReached -> AddWalletFailure.LimitReached
                    // Any other outcome is reported as a generic failure.
                    is AddWalletResult.Duplicate, is AddWalletResult.InvalidName -> AddWalletFailure.Failed
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation still ends the coroutine instead of being reported as a
                // failed add.
                throw e
            } catch (e: Exception) {
                // A failure is reported on the sheet instead of escaping the launched coroutine.
                AddWalletFailure.Failed
            }
            // On success, saving stays true, so back() stays consumed and no further commit can
            // start.
            if (failure == null) {
                // Once persisted, drop our reference to the phrase.
                mnemonic = null
            } else {
                _state.update { it.copy(saving = false, addFailure = failure) }
            }
        }
    }

    // Verified is a one-shot signal. The host clears it after navigating so it does not fire
    // again.
    fun onVerifiedHandled() = _state.update { it.copy(verified = false) }

    /** "Show phrase first" from the verify screen: back to the phrase. */
    fun showPhraseAgain() =
        _state.update { it.copy(step = CreateStep.PHRASE, revealed = false, showError = false) }

    /**
     * Back within the flow. Returns false at the first step so the host can leave the flow. While a
     * persist is in flight, back is consumed without changing the step.
     */
    fun back(): Boolean {
        // Leaving mid-persist is blocked, so the save's outcome still lands on this flow.
        if (_state.value.saving) return true
        return when (_state.value.step) {
            CreateStep.INTRO -> false
            CreateStep.PHRASE -> {
                _state.update { it.copy(step = CreateStep.INTRO, revealed = false) }
                true
            }
            CreateStep.VERIFY -> {
                showPhraseAgain()
                true
            }
        }
    }

    private fun buildChallenges(words: List<String>): List<VerifyChallenge> =
        VerifyChallenge.build(words, random)

    override fun onCleared() {
        // The phrase must not outlive the flow.
        mnemonic = null
        // Resets the state too, so no cached words remain observable.
        _state.value = CreateWalletUiState()
    }
}
