/*
 * Why a completed entry was rejected, carried in the next state.
 */
package com.melrora.wallet.ui.auth

enum class PasscodeCreationError { WEAK, MISMATCH }
