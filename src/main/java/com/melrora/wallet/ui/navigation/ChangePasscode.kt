/*
 * Serializable singleton without properties; every reference shares one instance and compares
 * equal.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object ChangePasscode
