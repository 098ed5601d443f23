package com.melrora.wallet.session

import com.melrora.wallet.kit.format.FiatCurrency
import java.math.BigDecimal

/**
 * Portfolio value derived once in the engine and passed to the UI.
 */
data class PortfolioTotals(
    val fiat: FiatCurrency,
    /** Total value in [fiat]. */
    val total: BigDecimal,
    /** Weighted 24h change as a percent, or null when not computable. */
    val change24hPercent: BigDecimal?,
    /** 24h change as a fiat amount, or null when not computable. */
    val change24hAmount: BigDecimal? = null,
)
