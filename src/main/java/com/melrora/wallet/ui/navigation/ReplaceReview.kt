package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** Replace review. */
@Serializable
data object ReplaceReview
