/*
 * Which entry is being typed: the new passcode, or its repeat.
 */
package com.melrora.wallet.ui.auth

enum class PasscodeCreationStep { CREATE, CONFIRM }
