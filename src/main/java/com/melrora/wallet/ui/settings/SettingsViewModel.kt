/*
 * Exposes the stored wallet settings as a StateFlow and writes single-field changes back to the
 * SettingsStore. Each setter builds a transform that copies the settings it is given with one
 * field replaced. It hands that transform to store.update in a coroutine on viewModelScope, so the
 * setter returns at once.
 */
package com.melrora.wallet.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.security.Appearance
import com.melrora.wallet.kit.security.AutoLock
import com.melrora.wallet.kit.security.SettingsStore
import com.melrora.wallet.kit.security.WalletSettings

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(private val store: SettingsStore) : ViewModel() {
    /**
     * Holds null until the store emits, and stops collecting 5 seconds after the last subscriber
     * leaves.
     */
    val settings: StateFlow<WalletSettings?> =
        store.settings.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private fun update(transform: (WalletSettings) -> WalletSettings) {
        viewModelScope.launch { store.update(transform) }
    }

    fun setAutoLock(value: AutoLock) = update { it.copy(autoLock = value) }
    fun setFiat(value: FiatCurrency) = update { it.copy(fiatCurrency = value) }
    fun setAppearance(value: Appearance) = update { it.copy(appearance = value) }
    fun setDynamicColor(value: Boolean) = update { it.copy(dynamicColor = value) }
}
