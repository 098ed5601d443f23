package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.net.CoinPrice
import com.melrora.wallet.kit.net.PriceConfig
import com.melrora.wallet.kit.net.PriceSourceKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * Coalescing cache of fiat prices, keyed per [FiatCurrency].
 *
 * Refreshes are single-flight: a request only fetches the coins that are not covered by an earlier in-flight
 * fetch and that this book has not attempted within [PriceConfig.minRefreshMillis] (unless forced). Concurrent
 * requests join the running fetch and then read the merged results. Entries older than
 * [PriceConfig.maxAgeMillis] are not served. Prices are persisted via [PriceBookStorage].
 */
internal class PriceBook(
    private val service: WalletService,
    private val clock: Clock,
    private val scope: CoroutineScope,
    private val storage: PriceBookStorage? = null,
    private val config: PriceConfig = PriceConfig.DEFAULT,
) {
    /** A cached price and the source it came from (may be null). */
    private class Entry(
        val price: BigDecimal,
        val change24hPercent: BigDecimal?,
        val fetchedAtMillis: Long,
        val source: PriceSourceKind?,
    )

    /** A fetch attempt record for one coin: attempt time, fetch generation and the failure outcome (null = none). */
    private class Attempt(val atMillis: Long, val generation: Long, val failure: PriceFailure?)

    /** Per-fiat cache: coin key -> latest good entry. */
    private val entries = HashMap<String, HashMap<String, Entry>>()

    /** Per-fiat fetch-attempt record: coin key -> latest fetch attempt (success or failure). */
    private val attempts = HashMap<String, HashMap<String, Attempt>>()

    /** Monotonically increasing fetch generation; each attempt records the generation that made it. */
    private var generation = 0L

    /** The single in-flight fetch and the generation it will produce (guarded by [state]). */
    private var running: Job? = null
    private var runningGeneration = 0L
    private val state = Any() // guards entries / attempts / generation / running
    private val loadLock = Mutex() // ensures disk load + seed happens once

    @Volatile
    private var loaded = storage == null

    /**
     * Returns current prices for [keys], fetching only coins that need it. [force] bypasses the per-coin
     * attempt cooldown. Per-coin failures are reported on the returned [PriceStatus], not thrown.
     */
    suspend fun refresh(
        fiat: FiatCurrency,
        keys: Collection<String>,
        force: Boolean = false,
    ): PriceStatus {
        ensureLoaded()
        // Duplicates are dropped so each coin is fetched and reported once.
        val wanted = keys.distinct()

        // Single-flight: join any in-flight fetch, then (if needed) start exactly one job other callers join.
        // `coveredFrom` is the generation threshold at or above which an attempt of a coin counts as
        // "already handled for us".
        val coveredFrom = synchronized(state) {
            // A fetch still running when this call starts counts as covering its coins. Otherwise
            // only attempts made after this point do. Example: with generation 7 and no running
            // job the threshold is 8, so older attempts fall through to the cooldown check
            // instead.
            if (running?.isCompleted == false) runningGeneration else generation + 1
        }
        while (true) {
            val (job, started) = synchronized(state) {
                val existing = running?.takeIf { !it.isCompleted }
                if (existing != null) {
                    existing to false
                } else {
                    val now = clock.nowMillis()
                    // Coalesce and cooldown: a coin is fetched only if it is not already covered by an
                    // earlier fetch, and this book has not attempted it for this fiat recently
                    // (except on [force]).
                    val toFetch = wanted.filter { needs(fiat.code, it, now, force, coveredFrom) }
                    if (toFetch.isEmpty()) {
                        null // nothing left that must (or may) be fetched — serve the cached table.
                    } else {
                        generation += 1
                        val myGeneration = generation
                        // Record the attempt up front so that even a failed fetch starts the cooldown for
                        // these coins.
                        val fiatAttempts = attempts.getOrPut(fiat.code) { HashMap() }
                        // The same now is passed to fetch as startedAt, so the later success or
                        // failure record keeps this time and the cooldown runs from fetch start.
                        // Example: an attempt at 1000 with minRefreshMillis 60000 allows the next
                        // unforced try from 61000.
                        toFetch.forEach { fiatAttempts[it] = Attempt(now, myGeneration, null) }
                        // Lazy, so the job only starts once it is joined after its reference is published.
                        scope.launch(start = CoroutineStart.LAZY) { fetch(fiat, toFetch, now, myGeneration) }
                            .also {
                                running = it
                                runningGeneration = myGeneration
                            } to true
                    }
                }
            } ?: break // covered by the cache
            // Joining starts the lazy job. By then running is already published, so a caller
            // arriving meanwhile joins this job instead of launching another.
            job.join() // join the fetch; its results merge into the cache before we read it below.
            // A job started by another caller may cover only some of our keys. Coins it attempted
            // now carry a generation at or above coveredFrom and drop out of toFetch on the next
            // pass.
            if (started) break // our own fetch covered every key we needed.
            // A job started by another caller may not cover our keys; re-evaluate coverage, joining or
            // starting again until every needed key has been handled.
        }

        return status(fiat, wanted)
    }

    /** Reports [keys] for [fiat] from current state without fetching. */
    suspend fun status(fiat: FiatCurrency, keys: Collection<String>): PriceStatus {
        ensureLoaded()
        val now = clock.nowMillis()
        val (servedFresh, justFailed, refreshedAtMillis) = synchronized(state) {
            // Only entries still within the max-age window count; an older quote is stale and not served.
            val fresh = entries[fiat.code].orEmpty().filterValues { now - it.fetchedAtMillis <= config.maxAgeMillis }
            val failed = attempts[fiat.code].orEmpty() // attempts for this fiat only
            val failedKeys = keys.mapNotNull { failed[it]?.failure }
            val latest = keys.mapNotNull { fresh[it]?.fetchedAtMillis }.maxOrNull()
            Triple(fresh, failedKeys, latest)
        }
        // When no requested key holds a fresh entry, fetchedAtMillis is 0 and updatedAtMillis is
        // null. This includes table, which passes no keys.
        val table = PriceTable(
            fiat = fiat,
            prices = servedFresh.mapValues { (_, e) ->
                CoinPrice(e.price, change24hPercent = e.change24hPercent, fetchedAtMillis = e.fetchedAtMillis, source = e.source)
            },
            fetchedAtMillis = refreshedAtMillis ?: 0L,
        )
        return PriceStatus(
            table = table,
            failed = justFailed.isNotEmpty(),
            failure = justFailed.reduceOrNull(::worse), // the worst failure among the requested coins
            updatedAtMillis = refreshedAtMillis,
        )
    }

    /** The current price table for [fiat], fetching nothing. */
    suspend fun table(fiat: FiatCurrency): PriceTable = status(fiat, emptyList()).table

    /** Drops all cached prices (and attempt memory), in memory and from storage. */
    suspend fun clear() {
        // Clearing attempts also resets every cooldown. Generation is kept, so it keeps increasing
        // across clears.
        synchronized(state) { running?.cancel(); running = null; entries.clear(); attempts.clear() }
        runCatching { storage?.clear() }
    }

    /** Whether [key] must be (re)fetched for [fiat] now: only if no earlier fetch covers it, and
     *  the per-coin attempt cooldown has elapsed (bypassed on [force]). */
    private fun needs(fiat: String, key: String, now: Long, force: Boolean, coveredFrom: Long): Boolean {
        val attempt = attempts[fiat]?.get(key)
        // This check comes before force, so a forced refresh never refetches a coin that a fetch
        // at or above the threshold already tried, even if that fetch failed.
        if (attempt != null && attempt.generation >= coveredFrom) return false // an earlier fetch covers it
        if (force) return true
        // A quote still inside the minimum refresh interval is good enough. (A coin without an entry still
        // retries, just no faster than one attempt per interval.)
        if (entries[fiat]?.get(key)?.let { now - it.fetchedAtMillis < config.minRefreshMillis } == true) return false
        return attempt == null || now - attempt.atMillis >= config.minRefreshMillis
    }

    /** Fetches [keys] for [fiat] via the service and merges good quotes into the cache. */
    private suspend fun fetch(
        fiat: FiatCurrency,
        keys: List<String>,
        startedAt: Long,
        generation: Long,
    ) {
        val quote = try {
            service.quotePrices(fiat, keys)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any other failure counts as a failed quote for all keys.
            PriceQuote.failed(fiat, keys, PriceFailure.PRICES, startedAt)
        }
        synchronized(state) {
            val byKey = entries.getOrPut(fiat.code) { HashMap() }
            val fiatAttempts = attempts.getOrPut(fiat.code) { HashMap() }
            for (key in keys) {
                val price = quote.prices[key]
                // Only a usable (positive) price updates the cache.
                if (price != null && price.price.signum() > 0) {
                    byKey[key] = Entry(
                        price = price.price,
                        change24hPercent = price.change24hPercent,
                        fetchedAtMillis = price.fetchedAtMillis ?: quote.fetchedAtMillis,
                        source = price.source,
                    )
                    fiatAttempts[key] = Attempt(atMillis = startedAt, generation = generation, failure = null)
                } else {
                    // No usable quote: record the attempt so the cooldown throttles re-asks. The outcome
                    // is the quote's failure for that coin, else PRICES if the coin has a cached price.
                    val failure = quote.failedKeys.contains(key).takeIf { it }?.let { quote.failure }
                        ?: if (byKey.containsKey(key)) PriceFailure.PRICES else null
                    fiatAttempts[key] = Attempt(atMillis = startedAt, generation = generation, failure = failure)
                }
            }
        }
        if (quote.prices.isEmpty()) return // nothing new to persist on a total miss.
        persist()
    }

    /** Seeds the in-memory cache from disk the first time prices are touched. */
    private suspend fun ensureLoaded() {
        // This is the fast path without the mutex. The volatile read sees the true written at the
        // end of the locked load, and the second check under the lock keeps the load to a single
        // run.
        if (loaded) return
        loadLock.withLock {
            if (loaded) return@withLock
            // An unreadable or undecodable file yields no data. Loaded is still set below, so the
            // read is not retried and the cache starts empty.
            val decoded = runCatching { storage?.read() }.getOrNull()
                ?.let { runCatching { json.decodeFromString(Stored.serializer(), it) }.getOrNull() }
            if (decoded != null) {
                synchronized(state) {
                    decoded.prices.forEach { (fiatCode, byKey) ->
                        val cache = entries.getOrPut(fiatCode) { HashMap() }
                        byKey.forEach { (key, stored) ->
                            val price = stored.price.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: return@forEach
                            // An in-memory entry that is at least as new as the stored one is
                            // kept.
                            cache[key]?.let { existing ->
                                if (existing.fetchedAtMillis >= stored.fetchedAtMillis) {
                                    return@forEach
                                }
                            }
                            cache[key] = Entry(
                                price = price,
                                change24hPercent = stored.change24h?.toBigDecimalOrNull(),
                                fetchedAtMillis = stored.fetchedAtMillis,
                                source = stored.source?.let { PriceSourceKind.fromId(it) },
                            )
                        }
                    }
                }
            }
            loaded = true
        }
    }

    private suspend fun persist() {
        val store = storage ?: return
        val now = clock.nowMillis()
        // The snapshot is taken under the lock and written outside it, so storage I/O never holds
        // the state lock. Entries past maxAgeMillis and fiats left with no entries are not
        // written.
        val snapshot = synchronized(state) {
            Stored(
                prices = entries.mapValues { (_, byKey) ->
                    byKey.filterValues { now - it.fetchedAtMillis <= config.maxAgeMillis }
                        .mapValues { (_, e) ->
                            StoredEntry(
                                price = e.price.toPlainString(),
                                change24h = e.change24hPercent?.toPlainString(),
                                fetchedAtMillis = e.fetchedAtMillis,
                                source = e.source?.id,
                            )
                        }
                }.filterValues { it.isNotEmpty() },
            )
        }
        // A write failure is ignored, and the in-memory cache is unaffected by it.
        runCatching { store.write(json.encodeToString(Stored.serializer(), snapshot)) }
    }

    @Serializable
    private data class StoredEntry(
        val price: String,
        val change24h: String? = null,
        val fetchedAtMillis: Long,
        val source: String? = null,
    )

    @Serializable
    private data class Stored(
        val prices: Map<String, Map<String, StoredEntry>> = emptyMap(),
        val version: Int = 1,
    )

    private companion object {
        /**
         * Unknown fields in stored JSON are ignored rather than failing the decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
