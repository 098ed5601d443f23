package com.melrora.wallet.kit.net

import java.math.BigDecimal

/**
 * FX table: [rates] keyed by currency code, with the time it was fetched.
 */
data class FxRates(val rates: Map<String, BigDecimal>, val fetchedAtMillis: Long)
