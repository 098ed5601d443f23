/*
 * Serializable singleton without fields, so encoding it yields no arguments to pass.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object PasscodeSetup
