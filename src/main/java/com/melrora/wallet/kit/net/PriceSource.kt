package com.melrora.wallet.kit.net

import java.math.BigDecimal

/**
 * Skonfigurowane źródło kursów: gdzie go wzywać, jakie kształty kluczy obsługuje i czego ufać
 * z jego odpowiedzi. Zawiera wyłącznie dane z konfiguracji.
 */
class PriceSource(
    val kind: PriceSourceKind,
    val name: String,
    val baseUrl: String,
    private val coinGeckoKeys: Boolean,
    private val contractKeys: Boolean,
    /** Tłumaczenia kluczy natywnych na symbole dostawcy. */
    val symbols: Map<String, String>,
    /** Dostawca podaje kursy wyłącznie w USD. */
    val usdOnly: Boolean,
    /** Dostawca podaje zmianę ceny z 24 h. */
    val change24h: Boolean,
    /** Dostawca udostępnia historię kursu. */
    val chart: Boolean,
    /** Minimalny próg pewności. Null = brak progu. */
    val minConfidence: BigDecimal?,
) {
    /** Czy źródło umie wycenić klucz w ogóle. */
    fun supports(key: String): Boolean = when {
        // This is checked first, so coinGeckoKeys never enables contract keys.
        PriceKeys.isContract(key) -> contractKeys
        // This accepts every native key, whether or not it appears in symbols.
        this.coinGeckoKeys -> true
        else -> key in this.symbols
    }

    override fun toString() = "PriceSource(${kind.id})"

}
