/*
 * Argument-free navigation destination, serializable so it can be encoded as a route.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ActivityTab
