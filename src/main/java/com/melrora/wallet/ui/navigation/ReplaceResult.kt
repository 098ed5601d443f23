package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** Replace result. */
@Serializable
data object ReplaceResult
