package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/** Replace flow entry point ([assetId], [recordId], [kind]). */
@Serializable
data class ReplaceFlow(val assetId: String, val recordId: String, val kind: String)
