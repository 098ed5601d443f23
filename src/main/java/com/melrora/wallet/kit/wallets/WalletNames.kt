/*
 * Normalizes, validates and picks default names for wallets. validate normalizes whitespace, then
 * rejects empty names, forbidden Unicode categories and names over MAX_LENGTH grapheme clusters,
 * in that order. defaultName compares candidates with existing names after the same normalization
 * and lowercasing.
 */
package com.melrora.wallet.kit.wallets

import java.text.BreakIterator
import java.util.Locale

/** Wallet name rules: normalizing, validating and default names. */
object WalletNames {
    const val MAX_LENGTH = 30

    /** The first number tried for numbered default names. */
    const val FIRST_NUMBER = 2

    /**
     * Trims and collapses inner whitespace runs to one space, so "  my \t wallet " becomes "my
     * wallet".
     */
    fun normalize(input: String): String = input.trim().split(WHITESPACE).filter { it.isNotEmpty() }.joinToString(" ")

    fun validate(input: String): WalletNameValidation {
        val name = normalize(input)
        if (name.isEmpty()) return WalletNameValidation.Invalid(WalletNameError.EMPTY)
        // Checked before length, so an overlong name with a control character reports
        // INVALID_CHARACTERS.
        if (name.codePoints().anyMatch { forbidden(it) }) {
            return WalletNameValidation.Invalid(WalletNameError.INVALID_CHARACTERS)
        }
        if (length(name) > MAX_LENGTH) {
            return WalletNameValidation.Invalid(WalletNameError.TOO_LONG)
        }
        return WalletNameValidation.Valid(name)
    }

    fun defaultName(
        existing: List<WalletInfo>,
        defaults: WalletNameDefaults,
    ): String {
        // With any existing wallet, numbering starts at FIRST_NUMBER even if first is unused.
        if (existing.isEmpty()) return defaults.first
        val taken = existing.map { normalize(it.name).lowercase(Locale.ROOT) }.toSet()
        var n = FIRST_NUMBER
        while (true) {
            // The loop ends only once numbered(n) differs from every taken name.
            if (!taken.contains(normalize(defaults.numbered(n)).lowercase(Locale.ROOT))) return defaults.numbered(n)
            n++
        }
    }

    /** Grapheme clusters (includes combining sequences), locale-independent. */
    fun length(text: String): Int {
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(text)
        var count = 0
        // Counts boundaries after the start, so empty text gives 0 and a letter plus combining
        // accent gives 1.
        while (iterator.next() != BreakIterator.DONE) count++
        return count
    }

    /**
     * Forbidden categories: unassigned, line/paragraph separators, control, private use,
     * surrogate, and format characters except ZWJ (U+200D).
     */
    private fun forbidden(codePoint: Int): Boolean =
        when (Character.getType(codePoint)) {
            Character.LINE_SEPARATOR.toInt(),
            Character.PARAGRAPH_SEPARATOR.toInt(),
            Character.CONTROL.toInt(),
            Character.SURROGATE.toInt(),
            Character.PRIVATE_USE.toInt(),
            Character.UNASSIGNED.toInt(),
            -> true
            // ZWJ is exempt; other format characters such as U+200B are rejected.
            Character.FORMAT.toInt() -> codePoint != ZERO_WIDTH_JOINER
            else -> false
        }

    private const val ZERO_WIDTH_JOINER = 0x200D

    private val WHITESPACE = Regex("\\s+")
}
