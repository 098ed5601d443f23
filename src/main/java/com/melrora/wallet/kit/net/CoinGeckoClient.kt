package com.melrora.wallet.kit.net

import java.math.BigDecimal
import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * CoinGecko API client.
 *
 *  * [simplePrice] / [tokenPrice] → spot prices with 24h change
 *  * [exchangeRates] → exchange-rate table
 *  * [marketChart] / [contractMarketChart] → price history (sparkline)
 */
class CoinGeckoClient(
    private val http: HttpClient,
    private val baseUrl: String = DEFAULT_BASE_URL,
) {

    companion object {
        const val DEFAULT_BASE_URL = "https://api.coingecko.com/api/v3"
    }

    // MARK: - Simple price

    /**
     * Spot prices + 24h change for CoinGecko ids (`bitcoin`, `ethereum`, `tether`, …), in [vsCurrency].
     */
    suspend fun simplePrice(ids: Collection<String>, vsCurrency: String): Map<String, CoinPrice> {
        // The same lowercased code is the key that parsePrices reads back, both as the price field
        // and in "<code>_24h_change", so the request and the lookup must use the same code.
        val currency = vsCurrency.lowercase()
        // Duplicate ids are dropped before joining. Each id is encoded on its own, so a comma
        // inside an id becomes %2C and the joining commas stay the only separators.
        val idParam = ids.distinct().joinToString(",") { it.encode() }
        val url = "$baseUrl/simple/price?ids=$idParam&vs_currencies=$currency&include_24hr_change=true"
        val response = http.getJson(url, JsonObject.serializer())
        return parsePrices(response, currency)
    }

    /** Spot prices + 24h change for token contract addresses on CoinGecko's [platform] (e.g. "ethereum"). */
    suspend fun tokenPrice(
        platform: String,
        contracts: Collection<String>,
        vsCurrency: String,
    ): Map<String, CoinPrice> {
        val currency = vsCurrency.lowercase()
        val addressParam = contracts.joinToString(",") { it.encode() }
        val url = "$baseUrl/simple/token_price/${platform.encode()}" +
            "?contract_addresses=$addressParam&vs_currencies=$currency&include_24hr_change=true"
        val response = http.getJson(url, JsonObject.serializer())
        val prices = parsePrices(response, currency)
        // Re-key by the original contract address, matched case-insensitively.
        return prices.mapKeys { (addr, _) ->
            contracts.firstOrNull { it.equals(addr, ignoreCase = true) } ?: addr
        }
    }

    // MARK: - Exchange rates

    /**
     * CoinGecko exchange-rate table, each entry's `value` keyed by its lowercase code.
     */
    suspend fun exchangeRates(): Map<String, BigDecimal> {
        val response = http.getJson("$baseUrl/exchange_rates", JsonObject.serializer())
        // A missing "rates" object throws. Entries that are not objects or lack a numeric value
        // are skipped.
        val rates = response["rates"] as? JsonObject
            ?: throw NetworkException.InvalidResponse("rates")
        return buildMap {
            for ((code, rateElement) in rates) {
                val obj = rateElement as? JsonObject ?: continue
                val value = obj["value"]?.bigDecimalOrNull() ?: continue
                put(code.lowercase(), value)
            }
        }
    }

    // MARK: - Market chart (sparkline)

    /**
     * Price history for a CoinGecko [id] in [vsCurrency] over [days] days.
     */
    suspend fun marketChart(id: String, vsCurrency: String, days: Int = 7): List<PricePoint> {
        val url = "$baseUrl/coins/${id.encode()}/market_chart?vs_currency=${vsCurrency.lowercase()}&days=$days"
        return parseChart(http.getJson(url, JsonObject.serializer()))
    }

    /**
     * Price history for a token by its **contract address** on CoinGecko's [platform]
     * (e.g. "ethereum").
     */
    suspend fun contractMarketChart(
        platform: String,
        contract: String,
        vsCurrency: String,
        days: Int = 7,
    ): List<PricePoint> {
        val url = "$baseUrl/coins/${platform.encode()}/contract/${contract.encode()}/market_chart" +
            "?vs_currency=${vsCurrency.lowercase()}&days=$days"
        return parseChart(http.getJson(url, JsonObject.serializer()))
    }

    // MARK: - Parsing

    private fun parsePrices(response: JsonObject, currency: String): Map<String, CoinPrice> = buildMap {
        for ((id, entryElement) in response) {
            val entry = entryElement as? JsonObject ?: continue
            // An entry with no parseable price is left out of the map. A missing or unparseable
            // 24h change still keeps the entry, with a null change.
            val price = entry[currency]?.bigDecimalOrNull() ?: continue
            val change = entry["${currency}_24h_change"]?.bigDecimalOrNull()
            put(id, CoinPrice(price, change))
        }
    }

    private fun parseChart(response: JsonObject): List<PricePoint> {
        // A missing or non-array "prices" field throws. An empty array gives an empty list.
        val prices = response["prices"] as? JsonArray
            ?: throw NetworkException.InvalidResponse("prices")
        return buildList {
            for (pairElement in prices) {
                // jsonArray throws if a point is not an array, which aborts the whole chart
                // instead of skipping that point.
                val pair = pairElement.jsonArray
                if (pair.size < 2) continue
                // Timestamp as a JSON number (normal) or quoted string (defensive).
                val ms = pair[0].jsonPrimitive.longOrNull
                    ?: pair[0].jsonPrimitive.content.toBigDecimalOrNull()?.toLong()
                    ?: continue
                val price = pair[1].bigDecimalOrNull() ?: continue
                add(PricePoint(ms, price))
            }
        }
    }

    /**
     * This is UTF-8 form encoding, so '&' becomes %26 and '=' becomes %3D, which keeps values from
     * breaking the query string.
     */
    private fun String.encode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
}
