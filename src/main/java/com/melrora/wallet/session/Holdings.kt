package com.melrora.wallet.session

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.format.FiatMath
import com.melrora.wallet.kit.format.PortfolioHolding
import java.math.BigDecimal

/** Derives per-asset holdings and portfolio totals from the portfolio state. */
object Holdings {
    private const val CHANGE_SCALE = 18

    /** Prices are only used when they are quoted in [fiat]. */
    fun build(assets: List<Asset>, state: PortfolioState, fiat: FiatCurrency): List<Holding> {
        // Prices quoted in another currency are dropped entirely, so every holding then gets null
        // price and fiat value instead of mixing currencies.
        val prices = state.prices?.takeIf { it.fiat == fiat }
        return assets.map { asset ->
            val amount = state.balances[asset.id]
            val price = prices?.price(asset)
            // An asset-level error wins over one reported for the whole network.
            val error = state.assetErrors[asset.id] ?: state.networkErrors[asset.network.id]
            // Needs both a known balance and matching prices; otherwise the value stays null and
            // the holding is left out of totals and change24h.
            val fiatValue = if (amount != null && prices != null) prices.fiatValue(asset, amount) else null
            Holding(asset, amount, error, price?.price, fiatValue, price?.change24hPercent, asset.id in state.frozen)
        }
    }

    /** Null when no holding has a fiat value. */
    fun totals(holdings: List<Holding>, fiat: FiatCurrency): PortfolioTotals? {
        // Holdings without a fiat value are skipped, not counted as zero, so an unpriced asset
        // never drags the total or change toward zero.
        val priced = holdings.filter { it.fiatValue != null }
        return priced
            .takeIf { it.isNotEmpty() }
            ?.let { portfolio -> FiatMath.portfolio(portfolio.map { PortfolioHolding(it.fiatValue!!, it.change24hPercent) }, fiat.decimals) }
            ?.let {
                // The percent is rounded to 2 digits here; change24h keeps the finer scale.
                PortfolioTotals(
                    fiat = fiat,
                    total = it.total,
                    change24hPercent = it.changePercent?.round(2),
                    change24hAmount = it.changeAmountDisplay?.value,
                )
            }
    }

    /**
     * Portfolio 24h change kept at [CHANGE_SCALE] digits rather than the 2 digits of [totals];
     * null when no holding has a fiat value.
     */
    fun change24h(holdings: List<Holding>): BigDecimal? {
        val priced = holdings.filter { it.fiatValue != null }
        if (priced.isEmpty()) {
            return null
        }
        return FiatMath.portfolio(
            priced.map { PortfolioHolding(it.fiatValue!!, it.change24hPercent) },
            2,
        ).changePercent?.round(CHANGE_SCALE)
    }

    /** True when the list is not empty and every holding has a known zero amount and no error. */
    fun isEmptyWallet(holdings: List<Holding>): Boolean =
        holdings.isNotEmpty() && holdings.all { it.amount != null && it.amount.signum() == 0 && it.error == null }
}
