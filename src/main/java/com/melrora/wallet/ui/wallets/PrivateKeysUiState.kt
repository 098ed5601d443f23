package com.melrora.wallet.ui.wallets

import com.melrora.wallet.kit.keys.ExportedPrivateKey
import com.melrora.wallet.kit.keys.PrivateKeyRow

/**
 * UI state for the private-keys screens.
 */
data class PrivateKeysUiState(
    val stage: PrivateKeysStage = PrivateKeysStage.AUTH,
    val acknowledged: Boolean = false,
    val keys: List<ExportedPrivateKey> = emptyList(),
    val solanaPending: Boolean = false,
    val revealed: Set<PrivateKeyRow> = emptySet(),
    val keyInvalidated: Boolean = false,
)
