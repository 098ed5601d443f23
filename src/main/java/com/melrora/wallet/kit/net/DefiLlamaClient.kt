/*
 * Fetches current coin prices, 24-hour percentage changes and price history over HTTP and turns
 * the JSON replies into typed values. Each call first builds a comma-joined key path; if no key
 * survives, it returns an empty result without a request. Otherwise it calls getJson, and coins()
 * pulls out the "coins" object or throws InvalidResponse. Malformed entries are dropped, so one
 * bad coin does not fail the whole call.
 */
package com.melrora.wallet.kit.net

import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * DeFiLlama coin prices (`coins.llama.fi`): current prices, 24h change and
 * price charts for the given coin keys.
 */
class DefiLlamaClient(
    private val http: HttpClient,
    private val baseUrl: String = DEFAULT_BASE_URL,
) {

    suspend fun prices(keys: Collection<String>): Map<String, LlamaPrice> {
        val path = keys.joinedPath()
        if (path.isEmpty()) return emptyMap()
        val json = http.getJson("$baseUrl/prices/current/$path", JsonObject.serializer())
        return coins(json).mapNotNull { (key, element) ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // Entries without a parsable price are skipped; timestamp and confidence stay null
            // when absent or unparsable.
            val price = obj["price"]?.bigDecimalOrNull() ?: return@mapNotNull null
            key to LlamaPrice(
                price = price,
                timestampSeconds = obj["timestamp"]?.jsonPrimitive?.longOrNull,
                confidence = obj["confidence"]?.bigDecimalOrNull(),
            )
        }.toMap()
    }

    suspend fun change24h(keys: Collection<String>): Map<String, BigDecimal> {
        val path = keys.joinedPath()
        if (path.isEmpty()) return emptyMap()
        val json = http.getJson("$baseUrl/percentage/$path?period=24h", JsonObject.serializer())
        // Coins whose value does not parse as a number are left out of the map.
        return coins(json).mapNotNull { (key, element) ->
            element.bigDecimalOrNull()?.let { key to it }
        }.toMap()
    }

    /** Price history starting at [startSeconds], [span] points at [period] intervals, sorted by time. */
    suspend fun chart(
        key: String,
        startSeconds: Long,
        span: Int = 42,
        period: String = "4h",
    ): List<PricePoint> {
        val path = listOf(key).joinedPath()
        if (path.isEmpty()) return emptyList()
        val json = http.getJson(
            "$baseUrl/chart/$path?start=$startSeconds&span=$span&period=$period",
            JsonObject.serializer(),
        )
        // If the reply has no series under key, the first series is used instead; a non-object
        // raises InvalidResponse.
        val series = (coins(json)[key] ?: coins(json).values.firstOrNull()) as? JsonObject
            ?: throw NetworkException.InvalidResponse("chart")
        val points = series["prices"] as? JsonArray
            ?: throw NetworkException.InvalidResponse("chart prices")
        return points.mapNotNull { point ->
            val obj = point as? JsonObject ?: return@mapNotNull null
            val ts = obj["timestamp"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
            val value = obj["price"]?.bigDecimalOrNull() ?: return@mapNotNull null
            // Timestamps arrive in seconds and are scaled to milliseconds, e.g. 1700000000 becomes
            // 1700000000000.
            PricePoint(timestampMillis = ts * 1000, price = value)
        }.sortedBy { it.timestampMillis }
    }

    private fun coins(response: JsonObject): JsonObject =
        response["coins"] as? JsonObject ?: throw NetworkException.InvalidResponse("coins")

    /**
     * Keys not matching SAFE_KEY are dropped and duplicates removed, so ["x:1", "x:1", "a/b"]
     * gives "x:1".
     */
    private fun Collection<String>.joinedPath(): String =
        filter { it.matches(SAFE_KEY) }.distinct().joinToString(",")

    companion object {
        const val DEFAULT_BASE_URL = "https://coins.llama.fi"
        private val SAFE_KEY = Regex("[A-Za-z0-9:_.\\-]+")
    }
}
