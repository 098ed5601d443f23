package com.melrora.wallet.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.data.SecureStoreException
import com.melrora.wallet.ui.auth.PasscodeCreation
import com.melrora.wallet.ui.auth.PasscodeCreationStep
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Drives choosing the app passcode. Entry → confirm reuses [PasscodeCreation]; the validated
 * passcode is then committed under the cancellation shield, and [state] signals completion or
 * failure — never the secret, which is wiped once the commit has finished.
 */
class PasscodeSetupViewModel(
    private val commit: suspend (CharArray) -> Unit,
) : ViewModel() {

    private val creation = PasscodeCreation()

    private val mutableState = MutableStateFlow(PasscodeSetupUiState())
    val state: StateFlow<PasscodeSetupUiState> = mutableState.asStateFlow()

    fun onDigit(digit: Char) {
        // Input is ignored during the commit and after success, so the passcode cannot change
        // under it.
        if (mutableState.value.saving || mutableState.value.done) return
        val validated = creation.onDigit(digit)
        // Typing again clears failed but keeps keyInvalidated through the copy.
        mutableState.update { it.copy(creation = creation.state, failed = false) }
        validated?.let { save(it) }
    }

    fun onDelete() {
        if (mutableState.value.saving) return
        creation.onDelete()
        mutableState.update { it.copy(creation = creation.state) }
    }

    /**
     * Restarts the entry from the Confirm step. Returns whether the back press was consumed —
     * true while saving, false at the first step.
     */
    fun back(): Boolean {
        // Back is consumed during the save so the screen cannot be left mid-commit.
        if (mutableState.value.saving) return true
        if (creation.state.step != PasscodeCreationStep.CONFIRM) return false
        creation.restart()
        mutableState.update { it.copy(creation = creation.state) }
        return true
    }

    private fun save(passcode: CharArray) {
        // Set before launching so digits arriving before the coroutine runs are already rejected.
        mutableState.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                // NonCancellable lets the commit finish even if viewModelScope is cancelled
                // partway.
                withContext(NonCancellable) { commit(passcode) }
                mutableState.update { it.copy(saving = false, done = true) }
            } catch (e: CancellationException) {
                // Propagate so the coroutine cooperates with structured concurrency.
                throw e
            } catch (e: SecureStoreException) {
                // Reset the entry, but keep whether the store's key was invalidated.
                creation.restart()
                mutableState.update {
                    // The state is rebuilt whole, so saving and done also return to false.
                    PasscodeSetupUiState(
                        creation = creation.state,
                        failed = true,
                        keyInvalidated = e.keyInvalidated,
                    )
                }
            } catch (e: Exception) {
                // Reset the entry so the user retries.
                creation.restart()
                // CancellationException is also an Exception; the earlier catch keeps it out of
                // here. A fresh state clears any earlier keyInvalidated.
                mutableState.update { PasscodeSetupUiState(creation = creation.state, failed = true) }
            } finally {
                // Zeroes the caller's array on success and on failure alike.
                passcode.fill('\u0000')
            }
        }
    }

    fun onDoneHandled() {
        mutableState.update { it.copy(done = false) }
    }

    override fun onCleared() {
        creation.wipe()
    }
}
