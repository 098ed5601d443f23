package com.melrora.wallet.kit.format

import java.math.BigInteger
import java.util.Locale

/**
 * Strict parser for user-typed amounts. Accepts digits plus at most one decimal separator (the
 * locale's decimal symbol, `.`, or `,` unless that is the grouping separator), canonicalizing to
 * base units. Grouping is accepted but must match the group sizes of [locale]'s number pattern
 * (leading group 1..secondary, every internal group exactly secondary, final group exactly
 * primary); any broken grouping is INVALID. No scientific notation. Extra fraction DIGITS are
 * rejected (never silently rounded). Whitespace anywhere in the input is ignored.
 */
public object AmountParser {
    public fun parse(text: String, decimals: Int, locale: Locale): AmountParseResult {
        val input = text.filterNot { it.isWhitespace() } // includes NBSP and thin spaces
        if (input.isEmpty()) return AmountParseResult.Invalid(AmountParseError.EMPTY)

        val format = AmountFormatter.numberFormat(locale)
        val symbols = format.decimalFormatSymbols
        // A whitespace grouping separator was already stripped above, so it is treated as absent
        // and that input is never group-checked.
        val grouping = symbols.groupingSeparator.takeUnless { it.isWhitespace() }

        // With ',' grouping (en-US) the only mark is '.'. With '.' grouping (de-DE) the only mark
        // is ','.
        val decimalMarks = buildSet {
            add(symbols.decimalSeparator)
            if ('.' != grouping) add('.')
            if (',' != grouping) add(',')
        }

        val intGroups = ArrayList<String>() // integer-part digit groups, in order
        var currentGroup = StringBuilder()
        val fraction = StringBuilder()
        var inFraction = false
        for (ch in input) {
            // isDigit accepts any Unicode decimal digit. Character.digit maps it to its value, so
            // only ASCII digits reach BigInteger.
            val digit = if (ch.isDigit()) Character.digit(ch, 10) else -1
            when {
                digit >= 0 -> (if (inFraction) fraction else currentGroup).append('0' + digit)
                ch in decimalMarks -> {
                    if (inFraction) return AmountParseResult.Invalid(AmountParseError.INVALID)
                    inFraction = true
                }
                grouping != null && ch == grouping -> {
                    // A separator must follow at least one integer digit, so ",123", "1,,234" and
                    // a separator after the decimal mark fail.
                    if (inFraction || currentGroup.isEmpty()) return AmountParseResult.Invalid(AmountParseError.INVALID)
                    intGroups.add(currentGroup.toString())
                    currentGroup = StringBuilder()
                }
                else -> return AmountParseResult.Invalid(AmountParseError.INVALID)
            }
        }
        // The last group is added even when empty. A trailing "1," then fails the primary-length
        // check.
        intGroups.add(currentGroup.toString())

        // Validate grouping against the locale's preferred pattern: leading group
        // 1..secondaryGrouping, internal groups exactly secondaryGrouping, final group exactly
        // primaryGrouping.
        if (intGroups.size > 1) {
            val (primaryGrouping, secondaryGrouping) = AmountFormatter.groupSizes(format)
            // Example: with sizes (3,3), "1,234,567" passes and "12,34" fails. With (3,2),
            // "12,34,567" passes.
            if (intGroups.last().length != primaryGrouping) {
                return AmountParseResult.Invalid(AmountParseError.INVALID)
            }
            for (i in 0 until intGroups.lastIndex) {
                val ok = if (i == 0) intGroups[i].length in 1..secondaryGrouping
                else intGroups[i].length == secondaryGrouping
                if (!ok) return AmountParseResult.Invalid(AmountParseError.INVALID)
            }
        }

        val intPart = intGroups.joinToString("")
        // Rejects a lone decimal mark with no digits.
        if (intPart.isEmpty() && fraction.isEmpty()) return AmountParseResult.Invalid(AmountParseError.INVALID)
        if (fraction.length > decimals) return AmountParseResult.Invalid(AmountParseError.TOO_MANY_DECIMALS)

        // Example: "20.48" with decimals 6 gives "20" + "480000", so 20480000 base units. Leading
        // zeros don't matter to BigInteger.
        val digits = (intPart.ifEmpty { "0" }) + fraction.toString().padEnd(decimals, '0')
        return AmountParseResult.Valid(BigInteger(digits))
    }
}
