package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** The Welcome screen. */
@Serializable
data object Welcome
