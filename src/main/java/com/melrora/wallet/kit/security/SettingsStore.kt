package com.melrora.wallet.kit.security

import kotlinx.coroutines.flow.Flow

/** Persists [WalletSettings]. */
interface SettingsStore {
    /** The stored settings. */
    val settings: Flow<WalletSettings>

    /** Updates the settings with [transform]. */
    suspend fun update(transform: (WalletSettings) -> WalletSettings)

    /** Clears the stored settings. */
    suspend fun clear()
}
