package com.melrora.wallet.kit.format

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

/**
 * Renders token amounts (base units) for humans and for re-editing inputs.
 *
 * - Grouping and separators follow the locale's number format; digits are always ASCII `0`-`9`.
 * - [formatForInput] produces ungrouped text that [AmountParser] accepts for the same locale.
 */
public object AmountFormatter {

    /**
     * Canonical formatted amount, e.g. `20.48` for en-US and `20,48` for de-DE. Trailing fraction
     * zeros are trimmed down to [minFractionDigits]; fraction digits beyond [maxFractionDigits]
     * (capped at [decimals]) are truncated.
     */
    public fun format(
        baseUnits: BigInteger,
        decimals: Int,
        locale: Locale,
        maxFractionDigits: Int = decimals,
        minFractionDigits: Int = 0,
        grouping: Boolean = true,
    ): String = formatDecimal(
        value = Amounts.toDecimal(baseUnits, decimals),
        locale = locale,
        maxFractionDigits = maxFractionDigits.coerceAtMost(decimals),
        minFractionDigits = minFractionDigits,
        grouping = grouping,
    )

    /** Amount with a trailing symbol, e.g. `20.48 ETH`, joined by a non-breaking space. */
    public fun formatWithSymbol(
        baseUnits: BigInteger,
        decimals: Int,
        symbol: String,
        locale: Locale,
        maxFractionDigits: Int = decimals,
    ): String = format(baseUnits, decimals, locale, maxFractionDigits) + "\u00A0$symbol"

    /** Input-safe prefill — full `decimals` precision, ungrouped, parser-acceptable for its locale. */
    public fun formatForInput(baseUnits: BigInteger, decimals: Int, locale: Locale): String =
        format(baseUnits, decimals, locale, maxFractionDigits = decimals, minFractionDigits = 0, grouping = false)

    /** The locale's number format with its zero digit forced to ASCII `0`. */
    internal fun numberFormat(locale: Locale): DecimalFormat {
        // getNumberInstance returns a new instance on each call, so the setters in formatDecimal
        // never touch a shared format. The fallback covers a provider that returns some other
        // NumberFormat subclass.
        val instance = NumberFormat.getNumberInstance(locale) as? DecimalFormat
            ?: DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(locale))
        // decimalFormatSymbols hands back a copy, so the edited symbols only take effect once they
        // are set back.
        val symbols = instance.decimalFormatSymbols
        if (symbols.zeroDigit != '0') {
            symbols.zeroDigit = '0'
            instance.decimalFormatSymbols = symbols
        }
        return instance
    }

    /** Group sizes from the preferred pattern ("#,##,##0.###" → primary 3, secondary 2). */
    internal fun groupSizes(format: DecimalFormat): Pair<Int, Int> {
        val primary = if (format.groupingSize > 0) format.groupingSize else 3
        val intPattern = format.toPattern()
            .substringBefore(';')      // drop the negative subpattern
            .substringBefore('.')      // drop fraction part
            .split(',')
        // Only a pattern with two or more separators has a distinct secondary size. "#,##,##0"
        // splits into [#, ##, ##0] and the middle piece counts 2; "#,##0" keeps secondary equal to
        // primary.
        val secondary = if (intPattern.size >= 3) {
            intPattern[intPattern.size - 2].count { it == '#' || it == '0' }.takeIf { it > 0 } ?: primary
        } else primary
        return primary to secondary
    }

    internal fun formatDecimal(
        value: BigDecimal,
        locale: Locale,
        maxFractionDigits: Int,
        minFractionDigits: Int,
        grouping: Boolean,
    ): String {
        val format = numberFormat(locale)
        format.isGroupingUsed = grouping
        format.isParseBigDecimal = true
        format.roundingMode = RoundingMode.DOWN // truncate — never round a balance up
        format.maximumFractionDigits = maxFractionDigits
        // Clamped because a minimum above the maximum would also raise the maximum and show digits
        // the caller capped.
        format.minimumFractionDigits = minFractionDigits.coerceAtMost(maxFractionDigits)
        return format.format(value)
    }
}
