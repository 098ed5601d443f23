/*
 * Declares SendScan as a serializable route object with no arguments.
 */
package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SendScan
