package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

// The Settings tab's root.
@Serializable
data object SettingsTab
