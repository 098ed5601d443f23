package com.melrora.wallet.ui.common

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.format.AmountFormatter
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.format.FiatFormatter
import com.melrora.wallet.kit.service.TxDirection
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.util.Locale

/** Formatting of token amounts, Fiat values and changes for display. */
object DisplayFormat {

    /** Masked text shown in place of a value. */
    const val HIDDEN = "\u2022\u2022\u2022\u2022\u2022\u2022"

    /** U+2212 minus sign, used for outgoing amounts and falling changes. */
    private const val MINUS = '\u2212'

    /** Decimal places a percent change is rounded to before it is shown. */
    private const val PERCENT_DIGITS = 2

    /** Compact on-screen precision for token amounts: ≤ their own `decimals`, capped at 8 dp. */
    fun listDigits(asset: Asset): Int = minOf(asset.decimals, 8)

    /** `0.0012 BTC`; with [full] every decimal of the asset is shown. */
    fun amount(baseUnits: BigInteger, asset: Asset, locale: Locale, full: Boolean = false): String =
        AmountFormatter.formatWithSymbol(
            baseUnits, asset.decimals, asset.symbol, locale,
            if (full) asset.decimals else listDigits(asset),
        )

    /** `0.0012` without a ticker. */
    fun number(baseUnits: BigInteger, asset: Asset, locale: Locale, full: Boolean = false): String =
        AmountFormatter.format(baseUnits, asset.decimals, locale, if (full) asset.decimals else listDigits(asset))

    /** `+0.0012 BTC` / `−0.0012 BTC`; transfers to self are unsigned. */
    fun signedAmount(baseUnits: BigInteger, asset: Asset, direction: TxDirection, locale: Locale, full: Boolean = false): String {
        val magnitude = amount(baseUnits, asset, locale, full)
        // Exhaustive over TxDirection without else, so a new direction must be handled here before
        // this compiles.
        return when (direction) {
            TxDirection.IN -> "+$magnitude"
            TxDirection.OUT -> "$MINUS$magnitude"
            TxDirection.SELF -> magnitude
        }
    }

    /** A Fiat value in the currency's own format. */
    fun fiat(value: BigDecimal, currency: FiatCurrency, locale: Locale): String =
        FiatFormatter.format(value, currency, locale)

    /** A per-unit price in Fiat. */
    fun fiatPrice(value: BigDecimal, currency: FiatCurrency, locale: Locale): String =
        FiatFormatter.formatPrice(value, currency, locale)

    /**
     * A percent change, rounded to the shown scale before formatting, so the sign matches the
     * digits the user reads.
     */
    fun percentChange(percent: BigDecimal, locale: Locale): String =
        FiatFormatter.formatPercentChange(shownChange(percent), locale)

    /**
     * HALF_EVEN at two places: 1.2049 gives 1.20 and 0.005 gives 0.00, so a change too small to
     * show gets sign 0.
     */
    private fun shownChange(percent: BigDecimal): BigDecimal = percent.setScale(PERCENT_DIGITS, RoundingMode.HALF_EVEN)

    /**
     * `+€14.32 (1.20%)`. Formats the *absolute* amount and takes the sign from the rounded percent,
     * so a change that rounds to zero stays unsigned.
     */
    fun fiatChange(amount: BigDecimal, percent: BigDecimal, currency: FiatCurrency, locale: Locale): String {
        val sign = when {
            changeSign(percent) > 0 -> "+"
            changeSign(percent) < 0 -> "$MINUS"
            else -> ""
        }
        // The amount's own sign is dropped by abs(). Only the rounded percent decides the prefix,
        // so amount and percent cannot disagree.
        return "$sign${fiat(amount.abs(), currency, locale)} (${percentChange(percent, locale)})"
    }

    /** The change's sign as displayed: 1, 0 or -1, taken from the rounded percent. */
    fun changeSign(percent: BigDecimal): Int = shownChange(percent).signum()

    /**
     * `2:27` under an hour, `1:02:05` above it.
     * Rounds up to the whole second; negative durations show as zero.
     */
    fun countdown(millis: Long, locale: Locale): String {
        // Adds 999 before dividing to round up to whole seconds: 1 ms shows as 0:01, 147000 ms as
        // 2:27, 3725000 ms as 1:02:05.
        val total = (millis.coerceAtLeast(0) + 999) / 1000
        // Hours are not capped, so 100 hours shows as 100:00:00.
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(locale, "%d:%02d:%02d", h, m, s) else String.format(locale, "%d:%02d", m, s)
    }

    /**
     * A Fiat amount converted to base units of an asset at [price]. `null` when the price is not
     * positive.
     */
    fun fiatToBaseUnits(fiatAmount: BigDecimal, price: BigDecimal, decimals: Int): BigInteger? {
        // A zero price would make divide throw, so non-positive prices return null first. Example:
        // 10 at price 25000 with 8 decimals gives 0.00040000, then 40000 base units.
        if (price.signum() <= 0) return null
        // Rounded down to the asset's decimals, so the result is always a whole number of base units.
        return fiatAmount.divide(price, decimals, RoundingMode.DOWN).movePointRight(decimals).toBigIntegerExact()
    }

    fun fiatDecimals(currency: FiatCurrency): Int = currency.decimals
}
