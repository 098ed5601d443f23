package com.melrora.wallet.kit.net

import java.math.BigDecimal

/** Punkt historii kursu. */
data class PricePoint(
    val timestampMillis: Long,
    val price: BigDecimal,
)
