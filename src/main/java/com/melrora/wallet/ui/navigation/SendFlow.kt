package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** Send flow, keyed by the initial asset id. */
@Serializable
data class SendFlow(val assetId: String)
