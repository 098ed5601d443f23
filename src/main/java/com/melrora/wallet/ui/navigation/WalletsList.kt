package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** The wallets list screen. */
@Serializable
data object WalletsList
