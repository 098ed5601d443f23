package com.melrora.wallet.ui.auth

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.security.LockStatus
import com.melrora.wallet.kit.security.PasscodeCheck
import com.melrora.wallet.kit.security.PasscodeHasher
import com.melrora.wallet.kit.security.PasscodeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The presentation logic of the passcode keypad: it holds the typed digits,
 * verifies the passcode with the [manager] once it is complete, reacts to the
 * result and counts down any lockout.
 *
 * Digits arrive one at a time and are dropped into [buffer] -- a preallocated
 * [CharArray] of fixed width. On the last digit it is copied, scrubbed, and the
 * copy is handed to the [manager], which is wiped again once the check is done.
 *
 * The lockout countdown is a ticker: the remaining time is taken once, its end is
 * pinned down in [clock], and the state is updated on the way there.
 */
internal class PasscodeEntry(
    private val manager: PasscodeManager,
    private val scope: CoroutineScope,
    private val clock: Clock,
    private val onSuccess: () -> Unit,
) {
    private val buffer = CharArray(PasscodeHasher.LENGTH)
    private var length = 0

    private val mutableState = MutableStateFlow(PasscodeEntryState())
    val state: StateFlow<PasscodeEntryState> = mutableState.asStateFlow()

    private var countdown: Job? = null

    /**
     * Ask the manager whether it is still locked, and if so start ticking it off.
     */
    fun refreshLockout() {
        scope.launch {
            when (val status = manager.status()) {
                is LockStatus.LockedOut -> startCountdown(status.remainingMillis)
                is LockStatus.Unlocked -> Unit
            }
        }
    }

    fun onDigit(digit: Char) {
        val current = mutableState.value
        if (current.verifying || current.lockedOut || current.succeeded) return
        // Input beyond six digits or outside '0'..'9' is dropped silently.
        if (length >= buffer.size || digit !in '0'..'9') return

        buffer[length++] = digit
        mutableState.update { it.copy(entered = length) }
        // The check starts on the sixth digit; there is no separate submit.
        if (length == buffer.size) verify()
    }

    fun onDelete() {
        if (mutableState.value.verifying || length == 0) return
        buffer[--length] = 0.toChar()
        mutableState.update { it.copy(entered = length) }
    }

    /** Drop whatever is typed, keeping any lockout in force. */
    fun reset() {
        wipe()
        // Everything else, including wrongCount and succeeded, goes back to its default.
        mutableState.update { PasscodeEntryState(lockedOutMillis = it.lockedOutMillis) }
    }

    private fun verify() {
        // The copy is taken before wipe() zeroes the buffer; only the copy reaches the manager,
        // and it is zeroed afterwards.
        val attempt = buffer.copyOf()
        wipe()
        // While verifying, onDigit and onDelete are ignored until a result arrives.
        mutableState.update { it.copy(verifying = true) }
        scope.launch {
            // The check and the wipe of the copy run to completion even if the scope is cancelled.
            val result = withContext(NonCancellable) {
                try {
                    manager.verify(attempt)
                } finally {
                    attempt.fill(0.toChar())
                }
            }
            when (result) {
                PasscodeCheck.Success -> {
                    mutableState.update {
                        it.copy(entered = 0, verifying = false, attemptsLeft = null, succeeded = true)
                    }
                    onSuccess()
                }

                is PasscodeCheck.Wrong -> {
                    mutableState.update {
                        it.copy(
                            entered = 0,
                            verifying = false,
                            wrongCount = it.wrongCount + 1,
                            attemptsLeft = result.attemptsBeforeLockout,
                        )
                    }
                    // A zero lockout means this wrong attempt did not trigger one.
                    if (result.lockedOutMillis > 0) startCountdown(result.lockedOutMillis)
                }

                is PasscodeCheck.LockedOut -> {
                    mutableState.update { it.copy(entered = 0, verifying = false) }
                    startCountdown(result.remainingMillis)
                }
            }
        }
    }

    private fun startCountdown(remainingMillis: Long) {
        // Only one ticker may write lockedOutMillis; a new lockout replaces the running one.
        countdown?.cancel()
        // The end is fixed once so each tick recomputes from the clock; a late wake-up shortens
        // the next wait instead of drifting.
        val until = clock.nowMillis() + remainingMillis
        mutableState.update { it.copy(lockedOutMillis = remainingMillis) }
        countdown = scope.launch {
            while (isActive) {
                val left = until - clock.nowMillis()
                if (left <= 0) {
                    // Expiry also clears attemptsLeft, so the count from before the lockout is not
                    // shown.
                    mutableState.update { it.copy(lockedOutMillis = 0, attemptsLeft = null) }
                    break
                }
                // With 2500 ms left the ticker waits 500 ms, then 1000 ms twice, showing 2500,
                // 2000, 1000, then clearing the lockout.
                mutableState.update { it.copy(lockedOutMillis = left) }
                // Wake up at the next whole second of the remaining time.
                delay(minOf(left, 1000L - left % 1000L).coerceAtLeast(1))
            }
        }
    }

    private fun wipe() {
        buffer.fill(0.toChar())
        length = 0
    }

    /** Cancel the countdown and forget anything typed. */
    fun dispose() {
        countdown?.cancel()
        wipe()
    }
}
