package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.service.PreparedTransaction
import com.melrora.wallet.kit.service.SendRequest

private class PrepareTransaction(
    private val viewModel: SendViewModel,
    private val request: SendRequest,
    private val accounts: WalletAccounts,
) : suspend () -> PreparedTransaction {
    override suspend fun invoke(): PreparedTransaction {
        // Prices are read when the call runs, not when this object is built, so preparation uses
        // the latest portfolio prices.
        val prices = viewModel.repository.portfolio.value.prices
        return viewModel.service.prepare(request = request, accounts = accounts, prices = prices)
    }
}
