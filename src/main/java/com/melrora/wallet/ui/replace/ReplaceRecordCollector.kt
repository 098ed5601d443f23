package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.service.ReplacementUnavailableReason
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.TxStatus
import com.melrora.wallet.kit.service.WalletError
import kotlinx.coroutines.flow.FlowCollector

internal class ReplaceRecordCollector(
    private val viewModel: ReplaceViewModel,
) : FlowCollector<TxRecord> {
    override suspend fun emit(value: TxRecord) {
        viewModel.updateState {
            // Any status other than PENDING counts as resolved.
            val nowConfirmed = value.status != TxStatus.PENDING
            // Flagged only while no result exists, nothing is busy and the phase is not DONE;
            // otherwise the previous failure is kept.
            val alreadyConfirmedBeforeSubmit = nowConfirmed && it.result == null &&
                !it.busy && it.phase != ReplacePhase.DONE
            it.copy(
                record = value,
                // The record resolved before any replacement was submitted.
                failure = if (alreadyConfirmedBeforeSubmit) {
                    WalletError.ReplacementUnavailable(ReplacementUnavailableReason.ALREADY_CONFIRMED)
                } else {
                    it.failure
                },
            )
        }
    }
}
