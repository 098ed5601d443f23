package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** Confirm reset. */
@Serializable
data object ResetWallet
