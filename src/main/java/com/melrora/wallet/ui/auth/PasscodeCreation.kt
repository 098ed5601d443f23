/*
 * Collects a passcode twice, one digit at a time, and releases the digits only when both entries
 * match and the first passes the weakness check. onDigit and onDelete share one length counter
 * that indexes whichever buffer the current step selects, and state mirrors that progress for
 * display.
 */
package com.melrora.wallet.ui.auth

import com.melrora.wallet.kit.security.PasscodeHasher

/** Pure two-step (create + confirm) digit-buffer state machine. */
class PasscodeCreation {
    private val first = CharArray(PasscodeHasher.LENGTH)
    private val second = CharArray(PasscodeHasher.LENGTH)
    private var length = 0
    var state = PasscodeCreationState()
        private set

    fun onDigit(digit: Char): CharArray? {
        if (digit !in '0'..'9') return null
        if (length >= PasscodeHasher.LENGTH) return null
        val buf = if (state.step == PasscodeCreationStep.CREATE) first else second
        buf[length++] = digit
        // An error stays visible until the first digit of the next entry is typed.
        state = state.copy(entered = length, error = if (length == 1) null else state.error)
        if (length < PasscodeHasher.LENGTH) return null

        // Reset before branching so the next entry starts at index zero.
        length = 0
        when (state.step) {
            PasscodeCreationStep.CREATE -> if (PasscodeHasher.isWeak(first)) {
                // discard the weak passcode and stay on CREATE
                first.fill(0.toChar())
                state = state.copy(entered = 0, error = PasscodeCreationError.WEAK, errorCount = state.errorCount + 1)
            } else {
                state = state.copy(step = PasscodeCreationStep.CONFIRM, entered = 0, error = null)
            }
            PasscodeCreationStep.CONFIRM ->
                if (first.contentEquals(second)) {
                    // Copied before wipe zeroes both buffers, so the caller owns the returned
                    // array.
                    val out = first.copyOf()
                    wipe()
                    state = state.copy(entered = 0, error = null)
                    return out
                } else {
                    wipe()
                    // A fresh state sends the user back to CREATE while errorCount keeps counting.
                    state = PasscodeCreationState(error = PasscodeCreationError.MISMATCH, errorCount = state.errorCount + 1)
                }
        }
        return null
    }

    fun onDelete() {
        if (length == 0) return
        val buf = if (state.step == PasscodeCreationStep.CREATE) first else second
        buf[--length] = 0.toChar()
        state = state.copy(entered = length)
    }

    /** Back from CONFIRM to CREATE, clearing both buffers. */
    fun restart() {
        wipe()
        state = PasscodeCreationState()
    }

    fun wipe() {
        first.fill(0.toChar()); second.fill(0.toChar()); length = 0
    }
}
