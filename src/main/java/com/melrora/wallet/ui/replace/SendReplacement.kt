package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.service.PreparedTransaction
import com.melrora.wallet.kit.service.WalletException

/**
 * Signs and broadcasts the prepared replacement.
 *
 * A [WalletException] is shown as an error message and the phase goes back to READY.
 */
internal suspend fun ReplaceViewModel.sendReplacement(
    transaction: PreparedTransaction,
    s: ReplaceUiState,
) {
    try {
        // Only a WalletException is handled here; any other exception propagates and leaves the
        // phase unchanged.
        wallet.transact { signAndBroadcastConfirmed(transaction, s) }
    } catch (e: WalletException) {
        updateState { it.copy(phase = ReplacePhase.READY, message = ReplaceMessage.Error(e.error)) }
    }
}
