package com.melrora.wallet.ui.settings

import com.melrora.wallet.ui.auth.PasscodeCreationState
import com.melrora.wallet.ui.auth.PasscodeEntryState

/** Everything the change-passcode screen renders for one moment. */
internal data class ChangePasscodeUiState(
    /** Which step of the flow the keypad is driving. */
    val step: ChangePasscodeStep = ChangePasscodeStep.CURRENT,
    /** Current-passcode entry progress, mirrored from the shared entry driver. */
    val entry: PasscodeEntryState = PasscodeEntryState(),
    /** New-passcode creation progress. */
    val creation: PasscodeCreationState = PasscodeCreationState(),
    /** True while the new passcode is being stored. */
    val saving: Boolean = false,
    /** True when storing the new passcode failed; cleared on the next digit. */
    val failed: Boolean = false,
    /** True once a matching passcode has been entered and stored. */
    val done: Boolean = false,
)
