package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.service.FeeOption
import com.melrora.wallet.kit.service.ReplacementRequest
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.session.toWalletError
import com.melrora.wallet.session.walletResult

private suspend fun ReplaceViewModel.confirmReplacement(
    record: TxRecord, state: ReplaceUiState, accounts: WalletAccounts, option: FeeOption,
) {
    // Fee settings come from state. Option is only used to compare against the fee and max fee the
    // user saw.
    val request = ReplacementRequest(record = record, kind = state.kind, tier = state.tier, customFee = state.customFee)
    val built = walletResult { service.prepareReplacement(request, accounts, sendPrices()) }
    // The new transaction and summary are kept even when either fee differs. FeeChanged is then
    // shown and proceed is skipped, so the user must confirm again.
    built.fold(
        onSuccess = { transaction ->
            prepared = transaction
            val dynamicChanged = transaction.summary.fee != option.fee ||
                transaction.summary.maxFee != option.maxFee
            updateState {
                // When the fees match, any earlier message is kept.
                it.copy(
                    phase = ReplacePhase.READY, summary = transaction.summary, background = false,
                    message = if (dynamicChanged) ReplaceMessage.FeeChanged else it.message,
                )
            }
            // Only continue automatically when the fee matches what the user saw
            if (!dynamicChanged) proceed()
        },
        onFailure = { failure -> onPrepareFailed(failure.toWalletError()) },
    )
}
