package com.melrora.wallet.ui.settings

/** Sections opened from settings. */
enum class SettingsSection {
    /**
     * Reordering these entries changes their ordinals and any code relying on them.
     */
    WALLETS, CHANGE_PASSCODE, RECOVERY_PHRASE, MANAGE_ASSETS, ADDRESS_BOOK, CURRENCY, LANGUAGE, ABOUT, RESET,
}
