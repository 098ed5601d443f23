package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** Send result screen. */
@Serializable
data object SendResult
