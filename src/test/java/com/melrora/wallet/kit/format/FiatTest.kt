/*
 * Checks FiatFormatter's USD output for ordinary and very small amounts, and the change figures
 * that FiatMath.portfolio derives from holdings with and without a change percentage.
 */
package com.melrora.wallet.kit.format

import java.math.BigDecimal
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class FiatTest {
    @Test fun formatsUsd() {
        assertEquals("$1,234.50", FiatFormatter.format(BigDecimal("1234.5"), FiatCurrency.USD, Locale.US))
        // A sub-cent amount keeps two significant digits instead of rounding to $0.00.
        assertEquals("$0.00012", FiatFormatter.format(BigDecimal("0.0001234"), FiatCurrency.USD, Locale.US))
    }

    @Test fun portfolioChange() { // 110 after +10% was 100, so 210 was 200: +10, +5%
        val summary = FiatMath.portfolio(
            listOf(PortfolioHolding(BigDecimal("110"), BigDecimal("10")), PortfolioHolding(BigDecimal("100"), null)),
            minorUnits = 2,
        )
        // The amount is rounded to the 2 minor units requested.
        assertEquals(FiatDisplayValue(BigDecimal("10.00"), 2), summary.changeAmountDisplay)
        assertEquals("+5.00", summary.changePercentDisplay)
    }
}
