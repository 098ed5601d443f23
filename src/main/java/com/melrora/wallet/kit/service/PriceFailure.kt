/*
 * Names the failure kinds that PriceQuote and PriceStatus report.
 */
package com.melrora.wallet.kit.service

enum class PriceFailure {
    PRICES,
    RATE_LIMITED,
    FX_RATE,
}
