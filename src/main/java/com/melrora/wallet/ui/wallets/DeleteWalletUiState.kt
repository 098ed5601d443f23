package com.melrora.wallet.ui.wallets

/** Snapshot of one wallet deletion attempt. */
data class DeleteWalletUiState(
    val deleting: Boolean = false,
    val failed: Boolean = false,
    val outcome: DeleteOutcome? = null,
)
