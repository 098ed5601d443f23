package com.melrora.wallet.kit.net

import java.math.BigDecimal

/** Punkt historii kursu. */
internal data class PricePoint(
    val timestampMillis: Long,
    val price: BigDecimal,
)
