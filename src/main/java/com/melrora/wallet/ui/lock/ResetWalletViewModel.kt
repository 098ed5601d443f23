package com.melrora.wallet.ui.lock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the reset sheet. The actual wipe is the injected [reset].
 *
 * The wipe runs under [NonCancellable], so once it has started it runs to completion even if
 * the view model's scope is cancelled.
 */
class ResetWalletViewModel(private val reset: suspend () -> Unit) : ViewModel() {
    private val mutableState = MutableStateFlow(ResetUiState())
    val state: StateFlow<ResetUiState> = mutableState.asStateFlow()

    fun reset() {
        // A call while a wipe is running returns early, so one instance starts at most one wipe at
        // a time.
        if (mutableState.value.resetting) return
        mutableState.value = ResetUiState(resetting = true)
        viewModelScope.launch {
            try {
                withContext(NonCancellable) { reset.invoke() }
                // Clear the flag so a reused instance cannot stay latched as "resetting".
                mutableState.value = ResetUiState()
            } catch (cancellation: CancellationException) {
                // Rethrown so cancellation is not caught below and shown as a failed reset.
                throw cancellation
            } catch (failure: Exception) {
                // Any other exception from the wipe switches the sheet to a failure state instead
                // of leaving it spinning.
                mutableState.value = ResetUiState(failed = true)
            }
        }
    }
}
