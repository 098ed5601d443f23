package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** Navigation route for the currency picker. */
@Serializable
data object CurrencyPicker
