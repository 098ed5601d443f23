package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.net.FxRates
import com.melrora.wallet.kit.security.SecureStore
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.math.BigDecimal

/**
 * Keeps the fiat-conversion snapshot in the secure store. Values are serialized as
 * plain decimal strings under a single key and zeroed after use; anything unreadable
 * is treated as "no snapshot" rather than propagating.
 */
class SecureFxRateStore(private val store: SecureStore) : FxRateStore {

    @Serializable
    private data class Stored(val rates: Map<String, String>, val fetchedAtMillis: Long)

    override suspend fun load(): FxRates? {
        val bytes = runCatching { store.read(KEY) }.getOrNull() ?: return null
        return try {
            // Malformed JSON or a rate that BigDecimal cannot parse makes the whole snapshot null,
            // never a partial map.
            runCatching {
                val stored = json.decodeFromString(Stored.serializer(), String(bytes, Charsets.UTF_8))
                FxRates(
                    rates = stored.rates.mapValues { BigDecimal(it.value) },
                    fetchedAtMillis = stored.fetchedAtMillis,
                )
            }.getOrNull()
        } finally {
            // Zeroed in finally so the raw bytes are cleared whether or not decoding succeeds.
            bytes.fill(0)
        }
    }

    override suspend fun save(rates: FxRates) {
        val encoded = json.encodeToString(
            Stored.serializer(),
            Stored(
                rates = rates.rates.mapValues { it.value.toPlainString() },
                fetchedAtMillis = rates.fetchedAtMillis,
            ),
        ).toByteArray(Charsets.UTF_8)
        // Best-effort: write failures are swallowed.
        runCatching { store.write(KEY, encoded) }
        // Runs even when the write failed, since runCatching swallows the error.
        encoded.fill(0)
    }

    private companion object {
        const val KEY = "fx_rates"

        val json = Json { ignoreUnknownKeys = true }
    }
}
