package com.melrora.wallet.kit.data

/**
 * Raw access to the bundled shared data resources under `/com/melrora/wallet/kit/data/`.
 *
 * Nothing here parses them; callers get the raw bytes or UTF-8 text.
 */
internal object SharedData {
    private const val ROOT = "/com/melrora/wallet/kit/data/"

    const val NETWORKS = "networks.json"
    const val FIAT = "fiat.json"
    const val PRICES = "prices.json"
    const val TOKEN_CATALOG = "tokens/catalog.json"
    const val IMPOSTOR_SYMBOLS = "tokens/impostor-symbols.json"

    /** Every bundled shared data file. */
    val FILES: List<String> =
        listOf(NETWORKS, FIAT, PRICES, TOKEN_CATALOG, IMPOSTOR_SYMBOLS)

    /**
     * The leading slash makes the path absolute, so lookup ignores this class's package. A missing
     * resource throws IllegalStateException and never returns null.
     */
    fun bytes(name: String): ByteArray =
        SharedData::class.java.getResourceAsStream(ROOT + name)?.use { it.readBytes() }
            ?: error("bundled shared data $name is missing")

    /**
     * The String conversion replaces malformed UTF-8 sequences rather than failing.
     */
    internal fun text(name: String): String = bytes(name).toString(Charsets.UTF_8)
}
