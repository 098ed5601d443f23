package com.melrora.wallet.kit.format

import java.math.BigDecimal

/**
 * A monetary value — a total, balance, or per-unit price — to show at a specific scale.
 */
data class FiatDisplayValue(
    /** Number to display. */
    val value: BigDecimal,
    /** Digits after the decimal point. Never less than fiat currency decimals. */
    val fractionDigits: Int,
)
