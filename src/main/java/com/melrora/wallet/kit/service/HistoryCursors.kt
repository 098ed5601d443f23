package com.melrora.wallet.kit.service

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Codec helpers that pack/unpack a cursor's string params: build from / read back to a `Map<String, String>`, a single value, or an `(a, b)` pair, JSON-encoded. */
public object HistoryCursors {
    private val json = Json
    private val mapSerializer: KSerializer<Map<String, String>> = MapSerializer(String.serializer(), String.serializer())

    /** Package a string → string cursor's params into an opaque cursor (null when null or empty). */
    public fun ofParams(params: Map<String, String>?): HistoryCursor? =
        params?.takeIf { it.isNotEmpty() }?.let { HistoryCursor(json.encodeToString(mapSerializer, it)) }

    /** Unpack a cursor's params; throws [WalletError.InvalidResponse] on a malformed token. */
    @Throws(WalletException::class)
    public fun params(cursor: HistoryCursor): Map<String, String> = try {
        // The token must be a JSON object of string values. Plain-text tokens from [ofText] fail
        // here.
        json.decodeFromString(mapSerializer, cursor.token)
    } catch (_: SerializationException) {
        // Both parse failures map to the same InvalidResponse, so callers handle a single error.
        throw invalid()
    } catch (_: IllegalArgumentException) {
        throw invalid()
    }

    /** Package a single optional string into an opaque cursor (null when null or blank). */
    public fun ofText(value: String?): HistoryCursor? =
        value?.takeIf { it.isNotBlank() }?.let { HistoryCursor(it) }

    /** Package a two-string cursor into an opaque cursor. */
    public fun ofPair(first: String, second: String): HistoryCursor =
        HistoryCursor(json.encodeToString(mapSerializer, mapOf("a" to first, "b" to second)))

    /** Unpack a two-string cursor; throws [WalletError.InvalidResponse] on a malformed token. */
    @Throws(WalletException::class)
    public fun pair(cursor: HistoryCursor): Pair<String, String> {
        val p = params(cursor)
        // A missing "a" or "b" counts as malformed, like a parse failure. Extra keys are ignored.
        return (p["a"] ?: throw invalid()) to (p["b"] ?: throw invalid())
    }

    /**
     * Builds the error without throwing it. Each caller throws it, so every failure carries
     * InvalidResponse.
     */
    public fun invalid(): WalletException = WalletException(WalletError.InvalidResponse)
}
