package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.service.RecipientState
import com.melrora.wallet.session.walletResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Debounced recipient lookup; results are applied only while the asset and address still match the
 * current state.
 */
private class LoadRecipientState(
    private val debounce: Boolean,
    private val viewModel: SendViewModel,
    private val asset: Asset,
    private val address: String,
) : suspend (CoroutineScope) -> Unit {
    private fun applyRecipient(current: SendUiState, result: RecipientState?): SendUiState =
        if (current.asset != asset || current.recipient.address != address) {
            // Stale result for an address/asset we've moved on from; only clear the
            // "checking" flag and keep the current recipient state.
            current.copy(isCheckingRecipient = false)
        } else {
            viewModel.withMemo(
                current.copy(
                    recipientState = result,
                    recipientStateAddress = if (result != null) {
                        address
                    } else {
                        null
                    },
                    isCheckingRecipient = false,
                ),
            )
        }

    override suspend fun invoke(p1: CoroutineScope) {
        // The delay applies only when debounce is requested and the configured interval is
        // positive.
        if (debounce && viewModel.quoteDebounceMillis > 0) {
            delay(viewModel.quoteDebounceMillis)
        }
        // With no accounts loaded, it returns before the checking flag is set, so state is left
        // untouched.
        val accounts = viewModel.repository.accounts.value ?: return
        viewModel.updateState { it.copy(isCheckingRecipient = true) }
        val result = walletResult {
            viewModel.service.recipientState(asset, address, accounts)
        }
        // A failed lookup yields null, which also clears recipientStateAddress.
        viewModel.updateState { current -> applyRecipient(current = current, result = result.getOrNull()) }
    }
}
