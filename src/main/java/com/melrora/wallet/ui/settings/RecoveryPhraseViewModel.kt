/*
 * Holds the words of the recovery phrase in a StateFlow for the screen. load() fills the words,
 * and they are cleared whenever LockManager reports locked or the view model is cleared. A lock
 * both cancels any running load and resets the state. Because load checks for cancellation before
 * writing, words that finish loading across a lock are dropped. Failures become error flags, and
 * keyInvalidated is taken from SecureStoreException.
 */
package com.melrora.wallet.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.data.SecureStoreException
import com.melrora.wallet.kit.security.MnemonicSource
import com.melrora.wallet.session.LockManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Loads the recovery phrase from [phrase] after authentication; locking the app wipes it. */
class RecoveryPhraseViewModel(
    private val phrase: MnemonicSource,
    lockManager: LockManager,
) : ViewModel() {

    private val mutableState = MutableStateFlow(RecoveryPhraseUiState())
    val state: StateFlow<RecoveryPhraseUiState> = mutableState.asStateFlow()
    /**
     * Kept so a lock can cancel a load that is in progress.
     */
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            lockManager.locked.collect { locked ->
                if (locked) {
                    loadJob?.cancel()
                    mutableState.value = RecoveryPhraseUiState()
                }
            }
        }
    }

    /** Call only after a successful authentication. */
    fun load() {
        // A second call while a load is running is ignored.
        if (mutableState.value.loading) return
        mutableState.update { it.copy(loading = true, error = false, keyInvalidated = false) }
        loadJob = viewModelScope.launch {
            val words = try {
                phrase.loadMnemonic()?.words
            } catch (e: CancellationException) {
                throw e
            } catch (e: SecureStoreException) {
                mutableState.update { it.copy(loading = false, error = true, keyInvalidated = e.keyInvalidated) }
                return@launch
            } catch (e: Exception) {
                // Any other failure is handled like a missing phrase: error is set, and
                // keyInvalidated stays false.
                null
            }
            // Exits if a lock cancelled the job during loading, so the words are never written
            // into the state the lock just reset.
            ensureActive()
            mutableState.update {
                if (words == null) it.copy(loading = false, error = true)
                else it.copy(words = words, revealed = false, loading = false)
            }
        }
    }

    /**
     * This only changes visibility; the words stay loaded either way, and each successful load
     * starts hidden.
     */
    fun setRevealed(revealed: Boolean) = mutableState.update { it.copy(revealed = revealed) }

    override fun onCleared() {
        // The phrase must not outlive the screen.
        mutableState.value = RecoveryPhraseUiState()
    }
}
