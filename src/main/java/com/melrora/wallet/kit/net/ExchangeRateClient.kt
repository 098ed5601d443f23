package com.melrora.wallet.kit.net

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fetches fiat rates from a JSON endpoint that shares the open.er-api.com response shape:
 * `"result"` must be `"success"` and `"rates"` maps currency codes to rates.
 *
 * Currency codes are upper-cased; rates that are not numbers are skipped.
 */
class ExchangeRateClient(
    private val http: HttpClient,
    private val url: String = DEFAULT_URL,
) {
    suspend fun latestUsd(nowMillis: Long): FxRates {
        val body = http.getJson(url, JsonObject.serializer())
        // A missing or non-"success" result fails the whole fetch.
        if (body["result"]?.jsonPrimitive?.content != "success") {
            throw NetworkException.InvalidResponse("fx result")
        }
        val rates = body["rates"] as? JsonObject
            ?: throw NetworkException.InvalidResponse("fx rates")
        // Codes that differ only in case collapse to one key, and the later entry wins in toMap.
        val map = rates.mapNotNull { (code, raw) ->
            raw.bigDecimalOrNull()?.let { code.uppercase() to it }
        }.toMap()
        // The timestamp comes from the caller, not from a clock read here.
        return FxRates(map, nowMillis)
    }

    companion object {
        const val DEFAULT_URL = "https://open.er-api.com/v6/latest/USD"
    }
}
