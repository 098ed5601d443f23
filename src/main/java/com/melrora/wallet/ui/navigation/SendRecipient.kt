package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** Recipient/address. */
@Serializable
data object SendRecipient
