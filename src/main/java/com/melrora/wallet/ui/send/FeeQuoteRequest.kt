package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.service.FeeQuote
import com.melrora.wallet.kit.service.SendDraft

private class FeeQuoteRequest(
    private val viewModel: SendViewModel,
    private val draft: SendDraft,
    private val accounts: WalletAccounts,
) : suspend () -> FeeQuote {
    /**
     * Uses the draft and accounts fixed at construction, so later state edits are not reflected.
     */
    override suspend fun invoke(): FeeQuote = viewModel.service.feeQuote(draft = draft, accounts = accounts)
}
