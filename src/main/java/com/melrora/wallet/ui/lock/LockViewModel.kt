/*
 * Wraps a PasscodeEntry tied to the view model's scope: digits and deletes go to the entry, and a
 * correct code unlocks through the lock manager, as a biometric success does. The UI observes
 * state and calls onShown on each display; clearing the view model disposes the entry.
 */
package com.melrora.wallet.ui.lock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.security.PasscodeManager
import com.melrora.wallet.session.LockManager
import com.melrora.wallet.ui.auth.PasscodeEntry
import com.melrora.wallet.ui.auth.PasscodeEntryState
import kotlinx.coroutines.flow.StateFlow

/**
 * The lock surface's [PasscodeEntry] plus unlocking; the entry runs in [ViewModel.viewModelScope].
 */
internal class LockViewModel(
    passcodes: PasscodeManager,
    private val lockManager: LockManager,
    clock: Clock,
) : ViewModel() {

    private val entry = PasscodeEntry(
        manager = passcodes,
        scope = viewModelScope,
        clock = clock,
        onSuccess = lockManager::unlock,
    )

    val state: StateFlow<PasscodeEntryState> = entry.state

    /** Drops any half-typed code and re-reads the lockout. */
    fun onShown() {
        entry.reset()
        entry.refreshLockout()
    }

    fun onDigit(digit: Char) = entry.onDigit(digit)

    fun onDelete() = entry.onDelete()

    /**
     * Bypasses the entry, so its typed digits and state stay as they were.
     */
    fun onBiometricSuccess() = lockManager.unlock()

    override fun onCleared() = entry.dispose()
}
