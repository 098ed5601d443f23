package com.melrora.wallet.kit.security

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * A volatile [SettingsStore] for tests and previews. Settings do not survive process
 * death and are not synced.
 */
internal class InMemorySettingsStore(initial: WalletSettings = WalletSettings()) : SettingsStore {
    private val state = MutableStateFlow(initial)
    override val settings: StateFlow<WalletSettings> = state

    override suspend fun update(transform: (WalletSettings) -> WalletSettings) {
        // MutableStateFlow.update may rerun transform under contention, so transform should have
        // no side effects.
        state.update(transform)
    }

    override suspend fun clear() {
        // Resets to defaults, not to the constructor's initial settings.
        state.value = WalletSettings()
    }
}
