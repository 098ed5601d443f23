package com.melrora.wallet.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.security.PasscodeManager
import com.melrora.wallet.ui.auth.PasscodeCreation
import com.melrora.wallet.ui.auth.PasscodeCreationStep
import com.melrora.wallet.ui.auth.PasscodeEntry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Replaces the user's passcode once they prove who they are with the one they have now.
 *
 * Two passes over one keypad: the current passcode is checked by the shared [PasscodeEntry]
 * driver, and the replacement is entered and confirmed through the shared [PasscodeCreation]
 * driver before being stored with [PasscodeManager].
 *
 * The entered [CharArray] is zeroed once the save has finished, whether it succeeded, failed or
 * was cancelled.
 */
internal class ChangePasscodeViewModel(
    private val passcodes: PasscodeManager,
    clock: Clock,
) : ViewModel() {
    private val creation = PasscodeCreation()
    private val mutableState = MutableStateFlow(ChangePasscodeUiState())

    /** The flow the keypad is driving: the current passcode first, then the replacement. */
    val state: StateFlow<ChangePasscodeUiState> = mutableState.asStateFlow()

    private val entry =
        PasscodeEntry(passcodes, viewModelScope, clock, {
            // The current passcode proved correct; hand the keypad to creating the replacement.
            mutableState.update { it.copy(step = ChangePasscodeStep.NEW) }
        })

    /**
     * Placed after the entry property, since property initializers and init blocks run in
     * declaration order.
     */
    init {
        // Pick up any lockout already in force, and mirror the shared driver's entry state.
        entry.refreshLockout()
        // Runs in viewModelScope, so mirroring stops when the view model is cleared.
        viewModelScope.launch { entry.state.collect { s -> mutableState.update { it.copy(entry = s) } } }
    }

    /** Appends one digit to whichever passcode is currently being entered. */
    fun onDigit(digit: Char) {
        // Ignore keys while the replacement is being saved or after completion.
        if (mutableState.value.saving || mutableState.value.done) return
        when (mutableState.value.step) {
            ChangePasscodeStep.CURRENT -> entry.onDigit(digit)
            ChangePasscodeStep.NEW -> {
                // Any save-failure banner is cleared as soon as the user starts re-entering.
                val passcode = creation.onDigit(digit)
                // The creation driver's state is read only as a snapshot, so it is copied into the
                // UI state after every change to it.
                mutableState.update { s -> s.copy(creation = creation.state, failed = false) }
                // A non-null result means the confirm pass matched; only then is the passcode
                // stored.
                if (passcode != null) save(passcode)
            }
        }
    }

    /** Removes the most recently entered digit of the passcode currently being entered. */
    fun onDelete() {
        when (mutableState.value.step) {
            ChangePasscodeStep.CURRENT -> entry.onDelete()
            ChangePasscodeStep.NEW -> {
                creation.onDelete()
                mutableState.update { it.copy(creation = creation.state) }
            }
        }
    }

    /**
     * Steps back from the replacement's confirm pass to its enter pass, so the new passcode can be
     * retyped without starting the flow over. In any other position nothing is consumed and the
     * screen handles back itself. Returns whether the step was consumed.
     */
    fun back(): Boolean {
        // Only the confirm pass of the replacement is stepped back; otherwise back is left to the
        // screen.
        if (mutableState.value.step != ChangePasscodeStep.NEW ||
            creation.state.step != PasscodeCreationStep.CONFIRM
        ) {
            return false
        }
        creation.restart()
        mutableState.update { it.copy(creation = creation.state) }
        return true
    }

    /**
     * Stores the confirmed passcode.
     *
     * Cancellation is rethrown rather than reported as a failed save, and the passcode buffer is
     * zeroed in `finally` in every case.
     */
    private fun save(passcode: CharArray) {
        // Set before the coroutine starts, so digits arriving while the save is queued are already
        // ignored by onDigit.
        mutableState.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                // `NonCancellable` lets a started save run to completion.
                withContext(NonCancellable) { passcodes.set(passcode) }
                mutableState.update { it.copy(saving = false, done = true) }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled coroutine is not reported as a failed save or rewinds
                // the creation pass.
                throw e
            } catch (e: Exception) {
                // Rewind to the first pass so the new passcode must be retyped, and surface the
                // failure.
                creation.restart()
                mutableState.update { it.copy(saving = false, failed = true, creation = creation.state) }
            } finally {
                // Wiped only here, after set has returned or thrown, because set reads this same
                // array; clearing earlier would store a blanked passcode.
                passcode.fill('\u0000')
            }
        }
    }

    override fun onCleared() {
        entry.dispose()
        creation.wipe() // scrub a half-entered new passcode if the screen clears first
    }
}
