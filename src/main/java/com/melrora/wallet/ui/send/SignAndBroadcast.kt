package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.service.PreparedTransaction

private class SignAndBroadcast(
    private val viewModel: SendViewModel,
    private val transaction: PreparedTransaction,
    private val state: SendUiState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // highFeeConfirmed comes from the state captured at construction, not the live state.
        viewModel.signAndBroadcast(transaction = transaction, highFeeConfirmed = state.highFeeConfirmed)
    }
}
