package com.melrora.wallet.ui.settings

/** The current foreground step of the change-passcode flow. */
enum class ChangePasscodeStep {
    /** Verifying the passcode the user already has. */
    CURRENT,
    /** Entering and confirming the replacement passcode. */
    NEW,
}
