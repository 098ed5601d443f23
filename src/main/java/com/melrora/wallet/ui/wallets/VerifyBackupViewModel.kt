package com.melrora.wallet.ui.wallets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.data.SecureStoreException
import com.melrora.wallet.kit.security.MnemonicSource
import com.melrora.wallet.session.LockManager
import com.melrora.wallet.session.WalletActions
import com.melrora.wallet.ui.onboarding.VerifyChallenge
import java.security.SecureRandom
import java.util.Random
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backup check of an existing wallet: load its phrase from [phrase] after authentication, reveal
 * it, then confirm a few words; success marks [walletId] as backed up. Locking the app wipes the
 * loaded words and returns to the intro.
 */
class VerifyBackupViewModel(
    private val walletId: String,
    private val phrase: MnemonicSource,
    private val actions: WalletActions,
    lockManager: LockManager,
    private val random: Random = SecureRandom(),
) : ViewModel() {

    private val mutableState = MutableStateFlow(VerifyBackupUiState())
    val state: StateFlow<VerifyBackupUiState> = mutableState.asStateFlow()

    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            lockManager.locked.collect { locked ->
                if (locked) loadJob?.cancel()
                // A finished check has nothing left to wipe.
                if (locked && !mutableState.value.done) mutableState.value = VerifyBackupUiState()
            }
        }
    }

    /** Loads the phrase; call only after a successful authentication. */
    fun load() {
        if (mutableState.value.loading) return
        mutableState.update { it.copy(loading = true, loadFailed = false, keyInvalidated = false) }
        loadJob = viewModelScope.launch {
            val words = try {
                phrase.loadMnemonic()?.words
            } catch (e: CancellationException) {
                throw e
            } catch (e: SecureStoreException) {
                ensureActive()
                mutableState.update { it.copy(loading = false, loadFailed = true, keyInvalidated = e.keyInvalidated) }
                return@launch
            } catch (e: Exception) {
                null
            }
            ensureActive()
            mutableState.update {
                if (words == null) it.copy(loading = false, loadFailed = true)
                else it.copy(step = VerifyBackupStep.PHRASE, words = words, revealed = false, loading = false)
            }
        }
    }

    fun setRevealed(revealed: Boolean) = mutableState.update { it.copy(revealed = revealed) }

    fun continueFromPhrase() {
        val words = mutableState.value.words
        if (words.isEmpty()) return
        mutableState.update {
            it.copy(
                step = VerifyBackupStep.VERIFY,
                revealed = false,
                challenges = VerifyChallenge.build(words, random),
                challengeIndex = 0,
                showError = false,
            )
        }
    }

    fun pick(word: String) {
        val current = mutableState.value
        val challenge = current.challenge ?: return
        // Positions are 1-based.
        if (current.words.getOrNull(challenge.position - 1) != word) {
            mutableState.update { it.copy(showError = true) }
            return
        }
        val next = current.challengeIndex + 1
        if (next < current.challenges.size) {
            mutableState.update { it.copy(challengeIndex = next, showError = false) }
        } else {
            // Past the last challenge, so challenge reads null once verified.
            mutableState.update { it.copy(challengeIndex = next, showError = false, verified = true) }
            save()
        }
    }

    /** Marks the wallet as backed up; also the retry after a failed save. */
    fun save() {
        val current = mutableState.value
        if (!current.verified || current.saving || current.done) return
        mutableState.update { it.copy(saving = true, saveFailed = false) }
        viewModelScope.launch {
            val saved = try {
                actions.markBackedUp(walletId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            mutableState.update {
                if (saved) it.copy(saving = false, done = true, words = emptyList())
                else it.copy(saving = false, saveFailed = true)
            }
        }
    }

    /** "Show phrase again" from the verify step. */
    fun showPhraseAgain() =
        mutableState.update { it.copy(step = VerifyBackupStep.PHRASE, revealed = false, showError = false) }

    /** Back within the flow; false at the intro, so the host leaves the flow. */
    fun back(): Boolean {
        val current = mutableState.value
        if (current.saving) return true
        return when (current.step) {
            VerifyBackupStep.INTRO -> false
            VerifyBackupStep.PHRASE -> {
                mutableState.update { it.copy(step = VerifyBackupStep.INTRO, revealed = false) }
                true
            }
            // A verified check has nothing to step back to.
            VerifyBackupStep.VERIFY -> if (current.verified) false else {
                showPhraseAgain()
                true
            }
        }
    }

    override fun onCleared() {
        // The phrase must not outlive the flow.
        mutableState.value = VerifyBackupUiState()
    }
}
