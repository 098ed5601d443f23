package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** A single wallet's detail screen, identified by id. */
@Serializable
data class WalletDetail(val walletId: String)
