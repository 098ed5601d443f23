package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** Send review. */
@Serializable
data object SendReview
