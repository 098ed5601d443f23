package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.service.PreparedTransaction
import com.melrora.wallet.kit.service.WalletException

internal class SendTransactionJob(
    private val model: SendViewModel,
    private val transaction: PreparedTransaction,
    private val state: SendUiState,
) {
    suspend fun run() {
        try {
            model.wallet.transact(SendTransactionBlock(model, transaction, state))
        } catch (error: WalletException) {
            // A wallet failure sends the screen back to REVIEW showing the error; other exceptions
            // still reach the caller.
            model.updateState {
                it.copy(phase = SendPhase.REVIEW, message = SendMessage.Error(error.error))
            }
        }
    }
}
