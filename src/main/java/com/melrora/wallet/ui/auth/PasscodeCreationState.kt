/*
 * Snapshot for display: current step, digits typed, last rejection and total rejections.
 */
package com.melrora.wallet.ui.auth

data class PasscodeCreationState(
    val step: PasscodeCreationStep = PasscodeCreationStep.CREATE,
    val entered: Int = 0,
    val error: PasscodeCreationError? = null,
    val errorCount: Int = 0,
)
