package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.service.PriceTable
import com.melrora.wallet.session.PortfolioState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Writes fiat prices for the screen's asset and its network's native asset into the UI state.
 */
internal class ReplacePriceCollector(
    private val viewModel: ReplaceViewModel,
) : FlowCollector<Pair<PortfolioState, FiatCurrency>> {
    override suspend fun emit(value: Pair<PortfolioState, FiatCurrency>) {
        val (portfolio, currency) = value
        // Only prices in the selected currency are used; drop anything older than 10 minutes.
        val prices: PriceTable? = portfolio.prices?.takeIf { it.fiat == currency }
            ?.since(viewModel.clock.nowMillis() - 10L * 60_000L)
        // When the asset lookup returns null, both prices become null while fiatCurrency still
        // updates.
        val asset = viewModel.repository.asset(viewModel.assetId)
        viewModel.updateState {
            it.copy(
                fiatCurrency = currency,
                // Both prices come from the same PriceTable.
                unitPrice = asset?.let { asset -> prices?.price(asset)?.price },
                nativePrice = asset?.let { asset -> prices?.price(Assets.nativeOf(asset.network))?.price },
            )
        }
    }
}
