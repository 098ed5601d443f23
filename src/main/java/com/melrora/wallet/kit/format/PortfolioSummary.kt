package com.melrora.wallet.kit.format

import java.math.BigDecimal

/**
 * A whole portfolio: the aggregated [total] with its rendered form [totalDisplay],
 * and its 24h change as an absolute amount ([changeAmount] raw + [changeAmountDisplay]
 * rendered) and as a percentage ([changePercent] raw + [changePercentDisplay]
 * rendered). The change fields are `null` when not available.
 */
data class PortfolioSummary(
    val total: BigDecimal,
    val totalDisplay: FiatDisplayValue,
    val changeAmount: Fraction?,
    val changeAmountDisplay: FiatDisplayValue?,
    val changePercent: Fraction?,
    val changePercentDisplay: String?,
)
