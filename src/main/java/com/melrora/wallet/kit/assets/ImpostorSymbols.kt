package com.melrora.wallet.kit.assets

import com.melrora.wallet.kit.data.SharedData
import java.text.Normalizer
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Impostor-symbol hints: glyph-level defences against confusable ticker symbols.
 *
 * The policy is loaded from `tokens/impostor-symbols.json`: a set of protected symbols plus the
 * normalization data (invisible codepoints and confusable folds). A symbol is normalized by NFKD
 * decomposition, uppercasing, NFKD again, dropping invisible codepoints, marks, format and control
 * characters and separators, and folding confusables; it is protected if the result is one of the
 * protected symbols.
 */
internal object ImpostorSymbols {
    private val invisible: Set<Int>
    private val confusables: Map<Int, String>
    private val symbols: Set<String>

    init {
        // A missing "normalization", "invisible", "confusables" or "symbols" key throws here, so
        // the first use of this object fails rather than running with partial data.
        val root = Json.parseToJsonElement(SharedData.text("tokens/impostor-symbols.json")).jsonObject
        val normalization = root.getValue("normalization").jsonObject
        invisible = normalization.getValue("invisible").jsonArray
            .map { it.jsonPrimitive.content.codePointAt(0) }.toSet()
        confusables = normalization.getValue("confusables").jsonObject.entries
            .associate { (key, value) -> key.codePointAt(0) to value.jsonPrimitive.content }
        symbols = root.getValue("symbols").jsonArray
            .map { it.jsonPrimitive.content }.toSet()
    }

    fun getSymbols(): Set<String> = symbols

    /** NFKD → uppercase → NFKD → strip invisibles, marks, controls and separators → fold confusables. */
    fun normalize(symbol: String): String {
        val decomposed = Normalizer.normalize(symbol, Normalizer.Form.NFKD)
        // Locale.ROOT keeps the result independent of the device locale.
        val uppercased = decomposed.uppercase(Locale.ROOT)
        // Uppercasing can produce characters that decompose further, so decompose again before
        // marks are stripped.
        val recomposed = Normalizer.normalize(uppercased, Normalizer.Form.NFKD)
        val out = StringBuilder()
        var i = 0
        while (i < recomposed.length) {
            val codePoint = recomposed.codePointAt(i)
            // Advancing by charCount keeps surrogate pairs together as one code point.
            i += Character.charCount(codePoint)
            if (codePoint in invisible) continue
            // Marks, format and control characters and separators are dropped entirely.
            val type = Character.getType(codePoint).toByte()
            if (
                type == Character.NON_SPACING_MARK ||
                type == Character.ENCLOSING_MARK ||
                type == Character.FORMAT ||
                type == Character.CONTROL ||
                type == Character.SPACE_SEPARATOR ||
                type == Character.LINE_SEPARATOR ||
                type == Character.PARAGRAPH_SEPARATOR
            ) continue
            // A folded replacement is appended as is and not normalized or folded again.
            out.append(confusables[codePoint] ?: Character.toString(codePoint))
        }
        return out.toString()
    }

    /**
     * Entries in "symbols" are compared as stored, so they must already be in normalized form to
     * ever match.
     */
    fun isProtected(symbol: String): Boolean = normalize(symbol) in symbols
}
