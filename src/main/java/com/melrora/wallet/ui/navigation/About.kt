/*
 * Argument-free navigation destination, serializable, with one shared data-object instance.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object About
