/*
 * Carries a price with optional 24-hour change, fetch time and source kind.
 */
package com.melrora.wallet.kit.net

import java.math.BigDecimal

data class CoinPrice(
    val price: BigDecimal,
    val change24hPercent: BigDecimal?,
    val fetchedAtMillis: Long? = null,
    val source: PriceSourceKind? = null,
)
