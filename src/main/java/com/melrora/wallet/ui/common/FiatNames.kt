package com.melrora.wallet.ui.common

import android.icu.util.Currency
import com.melrora.wallet.kit.format.FiatCurrency
import java.text.Collator
import java.util.Locale

/**
 * Currency names and ordering for the Fiat picker.
 *
 * Names come from [android.icu.util.Currency] in the requested locale rather than a table
 * shipped here.
 */
object FiatNames {
    /** Floated above the alphabetical list in every locale. */
    val PINNED = listOf("USD", "EUR")

    /**
     * Display name with its first letter title-cased; falls back to the currency code when ICU
     * has no usable name.
     */
    fun name(currency: FiatCurrency, locale: Locale): String {
        // getInstance throws for codes ICU does not know. That failure, a blank name, or a name
        // equal to the code all fall back to the code.
        val raw = runCatching { Currency.getInstance(currency.code).getDisplayName(locale) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() && !it.equals(currency.code, ignoreCase = true) }
            ?: return currency.code
        val first = raw[0]
        // raw is non-blank, so raw[0] exists. titlecase returns a String because one letter may
        // title-case to several chars.
        val head = if (first.isLowerCase()) first.titlecase(locale) else first.toString()
        return head + raw.substring(1)
    }

    /** A symbol where ICU knows one other than the code itself, otherwise `null`. */
    fun symbol(currency: FiatCurrency, locale: Locale): String? =
        runCatching { Currency.getInstance(currency.code).getSymbol(locale) }.getOrNull()
            ?.takeIf { it.isNotBlank() && !it.equals(currency.code, ignoreCase = true) }

    /** Pinned first, then the rest sorted by name with a [locale] collator. */
    fun ordered(locale: Locale, nameOf: (FiatCurrency, Locale) -> String = ::name): List<FiatCurrency> {
        val pinned = PINNED.mapNotNull(FiatCurrency::fromCode)
        val collator = Collator.getInstance(locale)
        // Names are looked up once per currency, not on every comparison during the sort.
        val names = FiatCurrency.all.associateWith { nameOf(it, locale) }
        // Pinned currencies are removed here so they appear only once.
        val rest = FiatCurrency.all.filterNot(pinned::contains)
            .sortedWith { a, b -> collator.compare(names.getValue(a), names.getValue(b)) }
        return pinned + rest
    }

    /** Matches the code, the localized name, and the English name; a blank query matches everything. */
    fun matches(
        currency: FiatCurrency,
        query: String,
        locale: Locale,
        nameOf: (FiatCurrency, Locale) -> String = ::name,
    ): Boolean {
        val needle = query.trim()
        if (needle.isEmpty()) return true
        return currency.code.contains(needle, ignoreCase = true) ||
            nameOf(currency, locale).contains(needle, ignoreCase = true) ||
            nameOf(currency, Locale.ENGLISH).contains(needle, ignoreCase = true)
    }
}
