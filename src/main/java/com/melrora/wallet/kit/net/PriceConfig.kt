package com.melrora.wallet.kit.net

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.data.SharedData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Dostawcy kursów oraz polityka odpytywania i cache'owania, wczytywane z `prices.json`.
 */
class PriceConfig(
    /** Źródła kursów w kolejności z konfiguracji. */
    val sources: List<PriceSource>,
    /** Identyfikatory chainów DefiLlamy per `network.id`. */
    val defiLlamaChains: Map<String, String>,
    /** Limit czasu żądania sieciowego. */
    val timeoutMillis: Long,
    /** Minimalny odstęp między odświeżeniami. */
    val minRefreshMillis: Long,
    /** Czas pomijania źródła po błędzie. */
    val failureSkipMillis: Long,
    /** Kolejne odstępy backoffu po HTTP 429 i górny limit `Retry-After`. */
    val backoff429Millis: List<Long>,
    val maxRetryAfterMillis: Long,
    /** Wiek cichego odświeżenia, maksymalny wiek kursu i czas cache wykresu. */
    val quietAgeMillis: Long,
    val maxAgeMillis: Long,
    val chartCacheMillis: Long,
) {
    /** Nazwy wszystkich dostawców w kolejności źródeł. */
    val providerNames: List<String>
        get() = sources.map { it.name }

    /** Odnajduje pierwsze źródło danego [kind] albo `null`. */
    fun source(kind: PriceSourceKind): PriceSource? = sources.firstOrNull { it.kind == kind }

    /**
     * Klucz DefiLlama tokena: `"$defiLlamaChain:$contractKey"`. `null`, gdy chain nie ma
     * identyfikatora w tej konfiguracji.
     */
    fun contractKey(network: Network, contract: String): String? =
        this.defiLlamaChains[network.id]?.let { "$it:${Asset.contractKey(network, contract)}" }

    /**
     * Parsed on first access only. A parse failure surfaces as an exception on access rather than
     * as a fallback configuration.
     */
    companion object {
        /** Konfiguracja wczytana z `prices.json`. */
        val DEFAULT: PriceConfig by lazy { parse(SharedData.text("prices.json")) }

        /**
         * A missing required key, a non-primitive value or a non-numeric duration throws. Nothing
         * is defaulted here. Durations carry no overflow check; for example maxAgeHours 24 gives
         * 86_400_000 ms.
         */
        fun parse(text: String): PriceConfig {
            val root = Json.parseToJsonElement(text).jsonObject

            /** Wartość pola [key] w sekundach, przeliczona na milisekundy. */
            fun seconds(key: String): Long = root.getValue(key).jsonPrimitive.long * 1_000L

            // Sources keep their config order, because source() returns the first match of a kind.
            val sources = root.getValue("sources").jsonArray.mapNotNull { element ->
                val obj = element.jsonObject
                // An unknown id drops the entry instead of failing the whole parse.
                val kind = PriceSourceKind.fromId(obj.getValue("id").jsonPrimitive.content)
                    ?: return@mapNotNull null
                // A missing or non-array "keys" sets neither key flag, so the source then supports
                // only keys listed in "symbols".
                val keys = (obj["keys"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
                // Trailing slashes are trimmed so callers can append "/path". Any "quotes" value
                // other than "usd" counts as not USD-only. A missing flag means false, and an
                // unparsable minConfidence means no threshold.
                PriceSource(
                    kind = kind,
                    name = obj.getValue("name").jsonPrimitive.content,
                    baseUrl = obj.getValue("base").jsonPrimitive.content.trimEnd('/'),
                    coinGeckoKeys = "coingecko" in keys,
                    contractKeys = "contract" in keys,
                    symbols = (obj["symbols"] as? JsonObject)
                        ?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
                    usdOnly = obj["quotes"]?.jsonPrimitive?.content == "usd",
                    change24h = obj["change24h"]?.jsonPrimitive?.boolean ?: false,
                    chart = obj["chart"]?.jsonPrimitive?.boolean ?: false,
                    minConfidence = obj["minConfidence"]?.jsonPrimitive?.content?.toBigDecimalOrNull(),
                )
            }
            // Units differ per key: seconds ×1_000, minutes ×60_000, hours ×3_600_000. For
            // example, backoff429Seconds [5, 30] becomes [5_000, 30_000].
            return PriceConfig(
                sources = sources,
                defiLlamaChains = root.getValue("defillamaChains").jsonObject
                    .mapValues { it.value.jsonPrimitive.content },
                timeoutMillis = seconds("timeoutSeconds"),
                minRefreshMillis = seconds("minRefreshSeconds"),
                failureSkipMillis = seconds("failureSkipSeconds"),
                backoff429Millis = root.getValue("backoff429Seconds").jsonArray
                    .map { it.jsonPrimitive.long * 1_000L },
                maxRetryAfterMillis = seconds("maxRetryAfterSeconds"),
                quietAgeMillis = root.getValue("quietAgeMinutes").jsonPrimitive.long * 60_000L,
                maxAgeMillis = root.getValue("maxAgeHours").jsonPrimitive.long * 3_600_000L,
                chartCacheMillis = root.getValue("chartCacheMinutes").jsonPrimitive.long * 60_000L,
            )
        }
    }
}
