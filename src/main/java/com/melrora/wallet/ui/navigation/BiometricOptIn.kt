/*
 * Fieldless serializable singleton; as a data object its toString prints its name.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object BiometricOptIn
