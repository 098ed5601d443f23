package com.melrora.wallet.kit.net

import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * JSON codec configured for the lenient wire formats this module consumes: tolerant of unknown
 * keys and of absent optionals.
 */
internal val WalletJson: Json =
    Json {
        ignoreUnknownKeys = true
        // Absent keys decode as null for nullable properties without defaults.
        explicitNulls = false
        // Nulls or unknown values for non-null properties that have defaults fall back to the
        // default.
        coerceInputValues = true
    }

/** GETs [url], raising a typed error for non-2xx status. */
internal suspend fun HttpClient.getText(url: String): String {
    val request = HttpRequest.get(url)
    val response = execute(request)
    if (!response.isSuccessful) {
        throw NetworkException.Http(response.code, response.retryAfterSeconds)
    }
    return response.body
}

/** GETs [url] and decodes the JSON body with [deserializer]. */
internal suspend fun <T> HttpClient.getJson(
    url: String,
    deserializer: kotlinx.serialization.DeserializationStrategy<T>,
): T = decode(getText(url), deserializer)

/** POSTs [body] as JSON to [url] and decodes the response. */
internal suspend fun <T> HttpClient.postJson(
    url: String,
    body: String,
    deserializer: kotlinx.serialization.DeserializationStrategy<T>,
): T {
    val request = HttpRequest.postJson(url, body)
    val response = execute(request)
    if (!response.isSuccessful) throw NetworkException.Http(response.code)
    return decode(response.body, deserializer)
}

internal fun <T> decode(
    text: String,
    deserializer: kotlinx.serialization.DeserializationStrategy<T>,
): T =
    try {
        WalletJson.decodeFromString(deserializer, text)
    } catch (e: SerializationException) {
        throw NetworkException.InvalidResponse("json", e)
    } catch (e: IllegalArgumentException) {
        throw NetworkException.InvalidResponse("json", e)
    }

/**
 * Parses an Ethereum-style JSON-RPC quantity (`"0x…"`) into a [BigInteger].
 */
internal fun hexQuantity(value: String): BigInteger {
    if (!value.startsWith("0x")) throw NetworkException.InvalidResponse("quantity")
    val digits = value.substring(2)
    // A bare "0x" is read as zero instead of failing, because parsing an empty digit string yields
    // null.
    if (digits.isEmpty()) return BigInteger.ZERO
    // Digits are base 16, so "0x1f" gives 31; any non-hex character is rejected.
    return digits.toBigIntegerOrNull(16) ?: throw NetworkException.InvalidResponse("quantity")
}

/** A JSON number (or numeric string) as a [BigDecimal], or null if it is not one. */
internal fun JsonElement.bigDecimalOrNull(): BigDecimal? = (this as? JsonPrimitive)?.content?.toBigDecimalOrNull()
