package com.melrora.wallet.kit.net

import java.math.BigDecimal

/** One DefiLlama price sample. */
data class LlamaPrice(
    val price: BigDecimal,
    val timestampSeconds: Long?,
    val confidence: BigDecimal?,
)
