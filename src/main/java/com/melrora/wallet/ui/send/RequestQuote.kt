package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.service.CustomFees
import com.melrora.wallet.kit.service.FeeQuote
import com.melrora.wallet.kit.service.SendDraft
import com.melrora.wallet.session.toWalletError
import com.melrora.wallet.session.walletResult
import java.math.BigInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class RequestQuote(
    private val debounce: Boolean,
    private val viewModel: SendViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * s is the snapshot the quote was requested from; it is the live state when the result lands.
     */
    private fun applyQuote(
        quote: FeeQuote,
        amount: BigInteger?,
        s: SendUiState,
        draft: SendDraft,
        it: SendUiState,
    ): SendUiState {
        val feeState = FeeUiState(
            quote = quote,
            quotedAmount = amount,
            quotedSendMax = s.sendMax,
            quotedDraft = draft,
        )
        // Re-evaluated only if a custom fee is set; otherwise null clears any earlier evaluation.
        val evaluation = it.customFee?.let { fee -> CustomFees.evaluate(quote = quote, draft = draft, fee = fee) }
        return it.copy(
            tier = quote.option(it.tier).tier,
            fee = feeState,
            customEvaluation = evaluation,
        )
    }

    override suspend fun invoke(p1: CoroutineScope) {
        if (debounce && viewModel.quoteDebounceMillis > 0) {
            delay(viewModel.quoteDebounceMillis)
        }
        // Without accounts it returns before the loading flag is set.
        val accounts = viewModel.repository.accounts.value ?: return
        // Taken once, so the draft and quoted fields describe this snapshot even if state changes
        // during the call.
        val s = viewModel.mutableState.value
        // Only quote a concrete amount when it is positive, not a send-max, and not
        // already flagged as insufficient or unconfirmed.
        val amount =
            if (s.amount == null || s.sendMax || s.amount.signum() <= 0 || s.amountError is AmountError.Insufficient ||
                s.amountError is AmountError.Unconfirmed
            ) {
                null
            } else {
                s.amount
            }

        // Mark the fee as loading and clear any previous error, then re-quote.
        viewModel.updateState { it.copy(fee = it.fee.copy(isLoading = true, error = null)) }
        val draft = SendDraft(s.asset, s.recipient.address, amount, s.sendMax)
        // Both outcomes clear isLoading, and the amount is revalidated afterwards either way.
        walletResult { viewModel.service.feeQuote(draft = draft, accounts = accounts) }
            .onSuccess { quote ->
                viewModel.updateState { applyQuote(quote, amount, s, draft, it) }
            }.onFailure { error ->
                viewModel.updateState { it.copy(fee = it.fee.copy(isLoading = false, error = error.toWalletError())) }
            }
        // Re-validate the amount against the new fee state.
        viewModel.revalidateAmount()
    }
}
