package com.melrora.wallet.kit.format

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Fiat amount math and locale-aware formatting.
 *
 * `BigDecimal` because fiat maths on `Double` loses precision. Scale and rounding are
 * delegated to [FiatMath]; this layer only builds on the JDK's `NumberFormat` to turn the
 * rounded values into locale-aware strings.
 */
object FiatFormatter {

    /**
     * Converts a token balance into fiat: `baseUnits × 10^-decimals × price`.
     * Thin delegate to [FiatMath.value].
     */
    fun value(
        baseUnits: BigInteger,
        decimals: Int,
        price: BigDecimal,
    ): BigDecimal = FiatMath.value(baseUnits, decimals, price)

    /**
     * Formats a monetary `value` (a balance total or a per-unit price) in [currency],
     * rounding first to [FiatMath]'s display scale. [smallValueSignificantDigits] sizes
     * that scale.
     *
     * @return e.g. "$0.23" in en_US, "0,23 €" in de_DE. Symbol/grouping/placement come
     * from the JDK; codes not covered by JDK `Currency` fall back to the number followed
     * by the code.
     */
    fun format(
        value: BigDecimal,
        currency: FiatCurrency,
        locale: Locale,
        smallValueSignificantDigits: Int = 2,
    ): String {
        val display = FiatMath.displayValue(
            x = value,
            minorUnits = currency.decimals,
            significantDigits = smallValueSignificantDigits,
        )
        return formatDisplay(display, currency, locale)
    }

    /**
     * Formats a per-unit token fiat price with higher precision for sub-cent prices.
     * Uses the [FiatMath] price scale policy.
     */
    fun formatPrice(
        price: BigDecimal,
        currency: FiatCurrency,
        locale: Locale,
    ): String {
        val display = FiatMath.displayPrice(
            x = price,
            minorUnits = currency.decimals,
        )
        return formatDisplay(display, currency, locale)
    }

    /** Renders a [FiatMath] display decision using the JDK's currency/locale formatters. */
    fun formatDisplay(
        display: FiatDisplayValue,
        currency: FiatCurrency,
        locale: Locale,
    ): String {
        val jdk = javaCurrency(currency)
        val format = if (jdk != null) {
            // The JDK currency's own default fraction digits are overridden below.
            NumberFormat.getCurrencyInstance(locale).apply { this.currency = jdk }
        } else {
            // Code the JDK doesn't know: number + code as a fallback.
            NumberFormat.getNumberInstance(locale)
        }
        format.roundingMode = RoundingMode.HALF_EVEN
        // Pinning minimum and maximum to the same count keeps trailing zeros, e.g. 0.5 at 2 digits
        // prints as 0.50.
        format.minimumFractionDigits = display.fractionDigits
        format.maximumFractionDigits = display.fractionDigits
        val text = format.format(display.value)
        // The fallback always puts the code after the number, whatever the locale's usual
        // placement.
        return if (jdk != null) text else "$text ${currency.code}"
    }

    /**
     * Plain number grouped by locale for input fields (thousands separators, no currency
     * symbol). Truncates to the fiat minor units.
     */
    fun formatNumber(
        value: BigDecimal,
        currency: FiatCurrency,
        locale: Locale,
    ): String {
        val format = NumberFormat.getNumberInstance(locale) as? DecimalFormat
            ?: NumberFormat.getNumberInstance(locale)
        // DOWN truncates toward zero, so the shown number never rounds up in magnitude: 1.239
        // gives 1.23, -1.239 gives -1.23. Minimum 0 drops trailing zeros, so 5.00 gives 5.
        format.roundingMode = RoundingMode.DOWN
        format.minimumFractionDigits = 0
        format.maximumFractionDigits = currency.decimals
        return format.format(value)
    }

    /**
     * Signed percent change from [percent] points, e.g. `3.21` → `"+3.21%"`.
     */
    fun formatPercentChange(
        percent: BigDecimal,
        locale: Locale,
        fractionDigits: Int = FiatMath.PERCENT_FRACTION_DIGITS,
    ): String {
        val format = NumberFormat.getPercentInstance(locale)
        format.maximumFractionDigits = fractionDigits
        format.minimumFractionDigits = fractionDigits
        format.roundingMode = RoundingMode.HALF_EVEN
        // The percent instance multiplies by 100, so points are scaled back first: 3.21 becomes
        // 0.0321 and prints as 3.21%.
        var text = format.format(percent.movePointLeft(2))
        // The sign is tested after rounding, so 0.004 at 2 digits prints 0.00% without a plus. A
        // minus comes from the formatter itself.
        if (percent.setScale(fractionDigits, RoundingMode.HALF_EVEN).signum() > 0) {
            text = "+$text"
        }
        return text
    }

    /** Human-readable fiat name in [locale] (e.g. `USD → "US Dollar"`), for settings. */
    fun displayName(currency: FiatCurrency, locale: Locale): String {
        val jdk = javaCurrency(currency) ?: return currency.code
        // A blank name, or one that just repeats the code, falls back to the code. The first
        // letter is title-cased in the locale.
        return jdk.getDisplayName(locale)
            ?.takeIf { it.isNotBlank() && it != currency.code }
            ?.let { name ->
                name.replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }
            } ?: currency.code
    }

    /** Display symbol for the currency in [locale] (e.g. `USD -> "$"` in en_US). */
    fun symbol(currency: FiatCurrency, locale: Locale): String {
        val jdk = javaCurrency(currency) ?: return currency.code
        return jdk.getSymbol(locale) ?: currency.code
    }

    /**
     * The JDK's [Currency] for this fiat, or `null` when the JDK doesn't know the code —
     * callers then fall back to the code itself.
     */
    private fun javaCurrency(currency: FiatCurrency): Currency? = try {
        // Unknown codes throw IllegalArgumentException; catching Throwable maps every failure to
        // null.
        Currency.getInstance(currency.code)
    } catch (e: Throwable) {
        null
    }

}
