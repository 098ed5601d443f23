package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** Amount entry. */
@Serializable
data object SendAmount
