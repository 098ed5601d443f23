package com.melrora.wallet.kit.format

import java.math.BigDecimal

/**
 * One portfolio row's market inputs: its [value] and its 24h change in percent
 * ([change24hPercent], `null` when no change applies).
 */
data class PortfolioHolding(val value: BigDecimal, val change24hPercent: BigDecimal?)
