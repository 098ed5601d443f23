package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.service.PreparedTransaction

internal suspend fun ReplaceViewModel.signAndBroadcastConfirmed(
    transaction: PreparedTransaction,
    state: ReplaceUiState,
) {
    // The high-fee confirmation comes from the passed snapshot, not from current state.
    signAndBroadcast(transaction, state.highFeeConfirmed)
}
