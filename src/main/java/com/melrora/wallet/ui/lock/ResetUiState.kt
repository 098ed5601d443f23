package com.melrora.wallet.ui.lock

/**
 * Reset flow UI state. `resetting` and `failed` are mutually exclusive in practice: starting a
 * reset clears `failed`.
 */
data class ResetUiState(val resetting: Boolean = false, val failed: Boolean = false)
