/*
 * Serializable object with no properties, so it carries no arguments when encoded.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object OnboardingDone
