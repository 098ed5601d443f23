package com.melrora.wallet.ui.settings

/** Dialogs opened from a Settings row. */
enum class SettingsDialog { AUTO_LOCK }
