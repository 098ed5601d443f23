package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** Navigation route for creating a wallet. */
@Serializable
data object CreateWallet
