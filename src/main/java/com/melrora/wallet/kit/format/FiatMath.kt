package com.melrora.wallet.kit.format

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/**
 * Display-decimal math for balance values and fiat prices.
 *
 * Works on exact [Fraction]s (numerator / denominator) so display decimals do not
 * diverge due to floating point.
 */
object FiatMath {

    /** Significant digits kept for normal token-value display. */
    const val VALUE_SIGNIFICANT_DIGITS: Int = 2

    /** Significant digits kept for compact per-unit price display. */
    const val PRICE_SIGNIFICANT_DIGITS: Int = 4

    /** Fixed-point percent display digits. Percentages are not ratios. */
    const val PERCENT_FRACTION_DIGITS: Int = 2

    /** Converts a USD price/value into another fiat via a decimal FX ratio. */
    fun convert(usdPrice: BigDecimal, fxRate: BigDecimal): BigDecimal =
        usdPrice.multiply(fxRate)

    /** Converts token base units to a fiat value as token-units × fiat price. */
    fun value(
        balance: BigInteger,
        decimals: Int,
        price: BigDecimal,
    ): BigDecimal = BigDecimal(balance, decimals).multiply(price)

    /** Exact ratio of [targetValue] to [usdValue]. */
    fun fxRatio(targetValue: BigDecimal, usdValue: BigDecimal): Fraction =
        Fraction.of(targetValue).div(Fraction.of(usdValue))

    /** Rounds a display decimal to a fixed scale with banker's rounding. */
    fun roundHalfEven(value: BigDecimal, fractionDigits: Int): BigDecimal =
        value.setScale(fractionDigits, RoundingMode.HALF_EVEN)

    /** Formats a monetary value for its currency and trims only trailing fractional zeroes. */
    fun displayValue(
        x: Fraction,
        minorUnits: Int,
        significantDigits: Int = VALUE_SIGNIFICANT_DIGITS,
    ): FiatDisplayValue {
        if (x.isZero) {
            return FiatDisplayValue(BigDecimal.ZERO.setScale(minorUnits), minorUnits)
        }

        // From one minor unit (0.01 at 2 minor units) upward, values show at the currency scale.
        // Smaller non-zero values get significant digits instead of rounding to zero.
        if (x.abs() >= Fraction.of(BigDecimal.ONE.movePointLeft(minorUnits))) {
            val value = x.round(minorUnits)
            return FiatDisplayValue(value, minorUnits)
        }

        // E.g. 0.0001234 with floorLog10 -4 and 2 significant digits: scale max(2, 2-1+4) = 5,
        // giving 0.00012.
        val scale = maxOf(minorUnits, significantDigits - 1 - x.floorLog10())
        return trimmed(x.round(scale), minorUnits)
    }

    fun displayValue(x: BigDecimal, minorUnits: Int, significantDigits: Int = VALUE_SIGNIFICANT_DIGITS): FiatDisplayValue =
        displayValue(Fraction.of(x), minorUnits, significantDigits)

    /** Formats a per-unit fiat price with room for sub-fiat-minor-unit token prices. */
    fun displayPrice(x: Fraction, minorUnits: Int): FiatDisplayValue {
        if (x.isZero) {
            return FiatDisplayValue(BigDecimal.ZERO.setScale(minorUnits), minorUnits)
        }

        // Prices switch to significant digits below 1, not below one minor unit: 0.5123 with
        // floorLog10 -1 gets scale max(2, 4-1+1) = 4.
        if (x.abs() >= Fraction.ONE) {
            val price = x.round(minorUnits)
            return FiatDisplayValue(price, minorUnits)
        }

        val scale = maxOf(minorUnits, PRICE_SIGNIFICANT_DIGITS - 1 - x.floorLog10())
        return trimmed(x.round(scale), minorUnits)
    }

    fun displayPrice(x: BigDecimal, minorUnits: Int): FiatDisplayValue =
        displayPrice(Fraction.of(x), minorUnits)

    /**
     * Formats a percent value with a fixed two-digit renderer, never significant-digit display.
     *
     * Keeps `+` for positive and `-` for negative values and omits the sign for zero.
     */
    fun displayPercent(x: Fraction): String {
        // The sign is read after rounding, so 0.004 becomes 0.00 with no sign.
        val percent = x.round(PERCENT_FRACTION_DIGITS)
        val magnitude = percent.abs().toPlainString()
        return when (percent.signum()) {
            -1 -> "-$magnitude"
            1 -> "+$magnitude"
            else -> magnitude
        }
    }

    fun displayPercent(x: BigDecimal): String = displayPercent(Fraction.of(x))

    /** Computes rounded portfolio totals plus an optional 24-hour value and percent delta. */
    fun portfolio(
        holdings: List<PortfolioHolding>,
        minorUnits: Int,
    ): PortfolioSummary {
        // The total sums unrounded values; only totalDisplay is rounded.
        val total = holdings.fold(BigDecimal.ZERO) { acc, holding -> acc.add(holding.value) }

        var previous = Fraction.ZERO
        var usableHistory = false
        for (holding in holdings) {
            val value = Fraction.of(holding.value)
            val change = holding.change24hPercent?.let { Fraction.of(it) }

            // The previous value is value × 100 / (100 + change), e.g. 110 at +10% was 100.
            // Holdings with no change, a non-positive value, or a change of -100% or below (zero
            // or negative divisor) count at their current value.
            if (holding.value.signum() > 0 && change != null && change > -Fraction.HUNDRED) {
                usableHistory = true
                previous = previous + value * Fraction.HUNDRED / (Fraction.HUNDRED + change)
            } else {
                previous += value
            }
        }

        val totalDisplay = displayValue(total, minorUnits)
        // With no usable change, or a zero previous total, all change fields are null; this also
        // keeps the percent step from dividing by zero.
        if (!usableHistory || previous.isZero) {
            return PortfolioSummary(total, totalDisplay, null, null, null, null)
        }

        val delta = Fraction.of(total) - previous
        val percent = delta / previous * Fraction.HUNDRED
        return PortfolioSummary(
            total = total,
            totalDisplay = totalDisplay,
            changeAmount = delta,
            changeAmountDisplay = displayValue(delta, minorUnits),
            changePercent = percent,
            changePercentDisplay = displayPercent(percent),
        )
    }

    private fun trimmed(value: BigDecimal, minorUnits: Int): FiatDisplayValue {
        var result = value
        // Drops trailing zeros but never below minorUnits: 0.00120 at scale 5 becomes 0.0012.
        // fractionDigits then follows the trimmed scale.
        while (result.scale() > minorUnits && result.unscaledValue().mod(BigInteger.TEN).signum() == 0) {
            result = result.setScale(result.scale() - 1)
        }
        return FiatDisplayValue(result, result.scale())
    }
}
