/*
 * Matches a free-text query against the networks and assets in the filter options and returns the
 * matches of each, ranked. The query and every candidate string go through fold, so comparisons
 * ignore case, accents, full-width forms and punctuation. search keeps a candidate only when every
 * query word is a substring of one of its folded strings. It then sorts the matches by score (0
 * exact, 1 prefix, 2 other), and ties keep their input order.
 */
package com.melrora.wallet.ui.activity

import com.melrora.wallet.kit.assets.ImpostorSymbols
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import java.text.Normalizer
import java.util.Locale

object ActivityFilterSearch {
    // Narrows full-width forms, lowercases, decomposes and keeps only letters and digits.
    fun fold(text: String): String =
        buildString {
            text.forEach { character ->
                append(
                    when (character) {
                        in FULL_WIDTH_FIRST..FULL_WIDTH_LAST -> (character - FULL_WIDTH_OFFSET)
                        IDEOGRAPHIC_SPACE -> ' '
                        else -> character
                    }
                )
            }
        }
            .lowercase(Locale.ROOT)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .let { decomposed ->
                buildString {
                    var index = 0
                    // Steps by code point so surrogate pairs are tested whole; combining marks
                    // split off by NFD fail the test and are dropped, so "é" becomes "e".
                    while (index < decomposed.length) {
                        val codePoint = decomposed.codePointAt(index)
                        if (Character.isLetterOrDigit(codePoint)) appendCodePoint(codePoint)
                        index += Character.charCount(codePoint)
                    }
                }
            }

    /**
     * Other whitespace becomes a space before splitting, and folding comes after it, so "BTC-USD"
     * stays one word, "btcusd"; empty pieces are removed.
     */
    fun words(query: String): List<String> =
        query.map { if (it.isWhitespace()) ' ' else it }
            .joinToString("")
            .split(' ')
            .map(::fold)
            .filter { it.isNotEmpty() }

    fun search(
        query: String,
        options: ActivityFilterOptions,
        nativeSymbol: (Network) -> String? = { Assets.byId(it.nativeAssetId)?.symbol }
    ): ActivityFilterResults? {
        val queryWords = words(query)
        // A query with no foldable words returns null rather than empty results.
        if (queryWords.isEmpty()) return null
        // Folded strings contain no spaces, so joining the words lets "usd coin" equal "usdcoin"
        // for a score of 0.
        val compactQuery = queryWords.joinToString("")
        val networkNames = HashMap<String, List<String>>()

        // Cached by network id and shared by the network and asset passes.
        fun names(network: Network): List<String> = networkNames.getOrPut(network.id) {
            listOf(
                fold(network.displayName),
                fold(network.id),
                fold(network.shortName)
            )
        }

        // Each word may hit a different entry, e.g. "eth main" matches when "eth" is in one string
        // and "main" in another.
        fun List<String>.matches(): Boolean = queryWords.all { word -> any { it.contains(word) } }

        val networkMatches = options.networks.mapIndexedNotNull { index, network ->
            val names = names(network)
            val native = nativeSymbol(network)?.let(::fold).orEmpty()
            val tokenStandard = network.tokenStandard?.let(::fold)
            val searchableText = names + listOfNotNull(native, tokenStandard)
            if (!searchableText.matches()) return@mapIndexedNotNull null
            val score = when {
                compactQuery in names || compactQuery == native -> 0
                queryWords.any { word -> names.any { it.startsWith(word) } } -> 1
                else -> 2
            }
            Triple(score, index, network)
        }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .map { it.third }

        val assetMatches = options.assets.mapIndexedNotNull { index, asset ->
            val symbols = listOf(
                fold(asset.symbol),
                fold(ImpostorSymbols.normalize(asset.symbol))
            ).distinct()
            val name = fold(asset.name)
            val aliases = asset.aliases.map(::fold)
            val tokenStandard = if (asset.isToken) (asset.tokenStandard ?: asset.network.tokenStandard)?.let(::fold) else null
            // Network names help an asset match but are left out of its score, so an asset found
            // only through its network's name scores 2.
            val ownText = symbols + name + aliases
            val searchableText = ownText +
                names(asset.network) +
                listOfNotNull(tokenStandard)
            if (!searchableText.matches()) return@mapIndexedNotNull null
            val score = when {
                compactQuery in symbols -> 0
                compactQuery in aliases -> 0
                queryWords.any { word -> ownText.any { it.startsWith(word) } } -> 1
                else -> 2
            }
            Triple(score, index, asset)
        }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .map { it.third }

        return ActivityFilterResults(networks = networkMatches, assets = assetMatches)
    }

    private const val FULL_WIDTH_FIRST = '\uFF01'
    private const val FULL_WIDTH_LAST = '\uFF5E'
    private const val FULL_WIDTH_OFFSET = 0xfee0
    private const val IDEOGRAPHIC_SPACE = '\u3000'
}
