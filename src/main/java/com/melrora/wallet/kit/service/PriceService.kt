/*
 * Prices crypto assets in a chosen fiat currency by asking the configured sources in order: each
 * source is asked only for keys that no earlier source priced, so sources earlier in the list win.
 * Results quoted in USD are converted with a USD→fiat rate. That rate comes, in order, from a
 * cached copy, the exchange-rate client, a CoinGecko exchange-rate fallback, or the last known
 * rates. Every source call goes through a per-kind SourceGate, which skips a source after a
 * failure or a 429. quote, chart and resolveId all share these gates, so a failure in one path
 * also holds back the others. Charts are cached per fiat and key for config.chartCacheMillis.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.format.FiatMath
import com.melrora.wallet.kit.format.Fraction
import com.melrora.wallet.kit.net.CoinGeckoClient
import com.melrora.wallet.kit.net.CoinPrice
import com.melrora.wallet.kit.net.CoinbaseClient
import com.melrora.wallet.kit.net.DefiLlamaClient
import com.melrora.wallet.kit.net.ExchangeRateClient
import com.melrora.wallet.kit.net.FxRates
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.LlamaPrice
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.PriceConfig
import com.melrora.wallet.kit.net.PriceKeys
import com.melrora.wallet.kit.net.PricePoint
import com.melrora.wallet.kit.net.PriceSource
import com.melrora.wallet.kit.net.PriceSourceKind
import com.melrora.wallet.kit.net.getJson
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.text.Charsets

/**
 * When fxStore is null, FX rates live only in this instance's memory and are fetched again after a
 * restart.
 */
public class PriceService(
    private val http: HttpClient,
    private val clock: Clock,
    coinGeckoBaseUrl: String,
    fxUrl: String,
    private val fxStore: FxRateStore?,
    private val config: PriceConfig = PriceConfig.DEFAULT,
) {
    private val coinGecko = CoinGeckoClient(http, coinGeckoBaseUrl)
    /**
     * Kept apart from the client because resolveId builds its contract lookup URL by hand.
     */
    private val baseUrl = coinGeckoBaseUrl
    /**
     * The base URL comes from the DEFILLAMA entry in config when one exists, else the default;
     * Coinbase below follows the same rule.
     */
    private val defiLlama = DefiLlamaClient(
        http,
        config.source(PriceSourceKind.DEFILLAMA)?.baseUrl ?: "https://coins.llama.fi",
    )
    private val coinbase = CoinbaseClient(
        http,
        config.source(PriceSourceKind.COINBASE)?.baseUrl ?: "https://api.coinbase.com/v2",
    )
    private val fxClient = ExchangeRateClient(http, fxUrl)
    /**
     * Serialises usdToFiatRate, so fxRates and fxLoaded change under one lock and the store is
     * loaded at most once; callers wait while a refresh is in flight.
     */
    private val mutex = Mutex()

    /**
     * The last rates loaded from the store or fetched, fresh or not; the stale fallback in
     * usdToFiatRate reads this too.
     */
    private var fxRates: FxRates? = null
    /**
     * Set after the first load attempt even if it failed or found nothing, so the store is not
     * read again.
     */
    private var fxLoaded = false

    /**
     * One gate per source kind, built eagerly, so getValue never misses a kind.
     */
    private val gates = PriceSourceKind.entries.associateWith { SourceGate() }

    /**
     * Keyed as "fiatCode|priceKey"; entries are evicted only when a new chart is written.
     */
    private val charts = ConcurrentHashMap<String, CachedChart>()
    private class CachedChart(val atMillis: Long, val points: List<PricePoint>)

    // -- prices ---------------------------------------------------------

    public suspend fun quote(fiat: FiatCurrency, keys: Collection<String>): PriceQuote {
        // Duplicate keys are asked for once and appear once in the result.
        val wanted = keys.distinct()
        // Insertion order follows the order in which sources priced the keys.
        val prices = LinkedHashMap<String, CoinPrice>()
        val failures = HashMap<String, PriceFailure>()
        // USD→fiat is looked up at most once per quote.
        var fxRate: FxRate? = null
        // Separate flag because a null fxRate can mean either "not tried yet" or "tried and none
        // found"; without the flag a failed lookup would be repeated for every source.
        var fxFetched = false

        for (source in config.sources) {
            // For example, with keys a and b, if the first source prices a only, the second source
            // is asked just for b.
            val pending = wanted.filter { it !in prices && source.supports(it) }
            if (pending.isEmpty()) continue

            val conversion = if (needsFx(source, fiat)) {
                if (!fxFetched) {
                    fxRate = usdToFiatRate(fiat)
                    fxFetched = true
                }
                if (fxRate == null) {
                    // No usable rate: every pending key fails for this source.
                    val reason = if (fiat.native) PriceFailure.PRICES else PriceFailure.FX_RATE
                    // A key failing at several sources keeps the worse reason.
                    for (id in pending) failures.merge(id, reason) { a, b -> worse(a, b) }
                    continue
                }
                fxRate
            } else null

            when (val result = fetch(source, pending, fiat)) {
                is SourceResult.Failed ->
                    for (id in pending) failures.merge(id, result.reason) { a, b -> worse(a, b) }
                is SourceResult.Ok -> {
                    // One timestamp for every price from this source, taken after the fetch
                    // returns.
                    val fetchedAtMillis = clock.nowMillis()
                    for ((id, price) in result.prices) {
                        // A null conversion means the source already answered in the requested
                        // fiat.
                        val value = conversion?.convert(price.price) ?: price.price
                        // A converted price that rounds to zero is dropped.
                        if (value.signum() > 0) {
                            prices[id] = CoinPrice(
                                value, price.change24hPercent, fetchedAtMillis, source.kind,
                            )
                        }
                    }
                }
            }
        }

        // Keys that failed at some source and that no source priced.
        val failed = failures.keys - prices.keys
        // Null when every failed key was later priced. A key that no source supports, or that a
        // source left out of a successful answer, appears neither in prices nor in failed.
        val worst = failed.mapNotNull { failures[it] }.reduceOrNull { a, b -> worse(a, b) }

        return PriceQuote(
            fiat,
            prices,
            failed,
            worst,
            clock.nowMillis(),
        )
    }

    /**
     * Throws ServiceUnavailable when the asset has no price key, or when no chart-enabled source
     * yields at least two positive points.
     */
    public suspend fun chart(asset: Asset, fiat: FiatCurrency): List<PricePoint> {
        val key = asset.priceKey ?: throw WalletException(WalletError.ServiceUnavailable)
        val cacheKey = "${fiat.code}|$key"
        charts[cacheKey]?.let {
            // The cache is fresh while its age is below the period: with a 60,000 ms period, an
            // entry cached at 1,000 is served at 60,999 and refetched at 61,000.
            if (clock.nowMillis() - it.atMillis < config.chartCacheMillis) return it.points
        }

        for (source in config.sources) {
            if (!source.chart) continue
            // CoinGecko charts by id or by platform and contract; other sources by key.
            val keySupported = when (source.kind) {
                PriceSourceKind.COINGECKO -> asset.coinGeckoId != null ||
                    (asset.network.coinGeckoPlatformId != null && asset.contract != null)
                else -> source.supports(key)
            }
            if (!keySupported) continue
            // With no USD→fiat rate this source is skipped, since its USD chart cannot be
            // converted.
            val fxRate = if (needsFx(source, fiat)) usdToFiatRate(fiat) ?: continue else null

            // A gated failure also updates this source's gate, so quote calls made meanwhile skip
            // it too.
            when (val result = gated(source.kind) { chartOf(source.kind, asset, key, fiat) }) {
                is Gated.Failed -> continue // cascade
                is Gated.Ok -> {
                    val points = result.value.mapNotNull { point ->
                        val value = fxRate?.convert(point.price) ?: point.price
                        // Points that convert to zero are dropped.
                        if (value.signum() > 0) PricePoint(point.timestampMillis, value) else null
                    }
                    // Fewer than two points is no chart; try the next source.
                    if (points.size < 2) continue
                    val now = clock.nowMillis()
                    // Expired entries are evicted before the new one is cached.
                    charts.entries.removeIf { (now - it.value.atMillis) >= config.chartCacheMillis }
                    charts[cacheKey] = CachedChart(now, points)
                    return points
                }
            }
        }
        throw WalletException(WalletError.ServiceUnavailable)
    }

    /**
     * Finds the CoinGecko id for a token from its platform and contract. NotListed covers a
     * missing platform or contract, a 404, and a blank or missing id.
     */
    public suspend fun resolveId(asset: Asset): PriceIdLookup {
        val platform = asset.network.coinGeckoPlatformId ?: return PriceIdLookup.NotListed
        val contract = asset.contract ?: return PriceIdLookup.NotListed

        val gate = gates.getValue(PriceSourceKind.COINGECKO)
        // A gated source returns Failed with no request sent.
        if (gate.skipped(clock.nowMillis()) != null) return PriceIdLookup.Failed
        return try {
            val url = "$baseUrl/coins/${encode(platform)}/contract/" +
                encode(Asset.contractKey(asset.network, contract))
            val response = withTimeout(config.timeoutMillis) {
                http.getJson(url, JsonObject.serializer())
            }
            val id = response["id"]?.jsonPrimitive?.content
            gate.succeeded()
            // The gate is reset even when the id is missing, because the request itself succeeded.
            if (id.isNullOrBlank()) PriceIdLookup.NotListed else PriceIdLookup.Found(id)
        } catch (timeout: TimeoutCancellationException) {
            gate.failed(clock.nowMillis(), NetworkException.Timeout(timeout), config)
            PriceIdLookup.Failed
        } catch (e: NetworkException) {
            // A 404 means the token is unknown and leaves the gate untouched; any other network
            // error counts against CoinGecko.
            if (e is NetworkException.Http && e.code == 404) {
                PriceIdLookup.NotListed
            } else {
                gate.failed(clock.nowMillis(), e, config)
                PriceIdLookup.Failed
            }
        }
    }

    // -- mechanics ------------------------------------------------------

    private fun needsFx(source: PriceSource, fiat: FiatCurrency): Boolean =
        fiat.code != USD && (source.usdOnly || !fiat.native)

    /**
     * Only the price call runs under the gate; the 24h change lookup runs after it, with its own
     * timeout, and its errors never reach the gate.
     */
    private suspend fun fetch(
        source: PriceSource,
        keys: List<String>,
        fiat: FiatCurrency,
    ): SourceResult = when (val result = gated(source.kind) { pricesOf(source, keys, fiat) }) {
        is Gated.Failed -> SourceResult.Failed(result.reason)
        is Gated.Ok -> SourceResult.Ok(
            if (source.kind == PriceSourceKind.DEFILLAMA && source.change24h) {
                withDefiLlamaChange(result.value)
            } else result.value,
        )
    }

    private suspend fun pricesOf(
        source: PriceSource,
        keys: List<String>,
        fiat: FiatCurrency,
    ): Map<String, CoinPrice> = when (source.kind) {
        PriceSourceKind.COINGECKO -> {
            // Native currencies are asked for directly. Otherwise the service asks for USD, and
            // quote converts the result.
            val target = if (fiat.native) fiat.coinGeckoCode else "usd"
            // Ids the provider added beyond those asked for are dropped.
            coinGecko.simplePrice(keys, target).filterKeys { it in keys }
        }
        PriceSourceKind.DEFILLAMA -> defiLlamaPrices(source, keys)
        PriceSourceKind.COINBASE -> {
            // Coinbase symbol back to our key.
            val byAsset = keys.mapNotNull { key -> source.symbols[key]?.let { it to key } }.toMap()
            coinbase.usdPrices(byAsset.keys).mapNotNull { (symbol, price) ->
                byAsset[symbol]?.let { it to CoinPrice(price, null) }
            }.toMap()
        }
    }

    /**
     * Prices from DefiLlama, matched back to our keys exactly or ignoring case.
     *
     * A returned key that matches none of ours is dropped.
     */
    private suspend fun defiLlamaPrices(
        source: PriceSource,
        keys: List<String>,
    ): Map<String, CoinPrice> {
        // Maps each DefiLlama key to our key; when two keys map to the same DefiLlama key, the
        // later one wins.
        val query = keys.associateBy { PriceKeys.defiLlama(it) }
        // Fallback index for keys DefiLlama returns in a different case.
        val queryFolded = query.mapKeys { (raw, _) -> raw.lowercase() }
        // Converted to seconds to match the provider's timestamps.
        val now = clock.nowMillis() / 1000
        val maxAge = config.maxAgeMillis / 1000
        return defiLlama.prices(query.keys).filter { (returnedKey, price) ->
            val matched = query[returnedKey] ?: queryFolded[returnedKey.lowercase()]
            // A confidence below the floor is treated as no quote at all.
            val confidentEnough =
                source.minConfidence == null || price.confidence == null ||
                price.confidence >= source.minConfidence
            // A missing timestamp counts as fresh. With maxAge 3,600 s and now 10,000, a timestamp
            // of 6,400 is fresh (age exactly 3,600) and 6,399 is not.
            val fresh = price.timestampSeconds == null ||
                (now - price.timestampSeconds) <= maxAge
            // Non-positive prices are dropped here, so a later source can still price the key.
            matched != null && confidentEnough && fresh && price.price.signum() > 0
        }.mapNotNull { (returnedKey, price) ->
            (query[returnedKey] ?: queryFolded[returnedKey.lowercase()])?.let { it to CoinPrice(price.price, null) }
        }.toMap()
    }

    /**
     * Adds DefiLlama's 24h change where available. Best effort: a failed lookup
     * leaves the prices unchanged.
     */
    private suspend fun withDefiLlamaChange(prices: Map<String, CoinPrice>): Map<String, CoinPrice> {
        // Skips the network call when nothing was priced.
        if (prices.isEmpty()) return prices
        val changes = try {
            withTimeout(config.timeoutMillis) {
                defiLlama.change24h(prices.keys.map { PriceKeys.defiLlama(it) })
            }
        } catch (_: TimeoutCancellationException) {
            emptyMap()
        } catch (_: NetworkException) {
            emptyMap()
        } catch (_: SerializationException) {
            emptyMap()
        } catch (_: IllegalArgumentException) {
            emptyMap()
        }
        // Lets a change returned under a different case still match its price.
        val foldedChanges = changes.mapKeys { (key, _) -> key.lowercase() }
        return prices.mapValues { (key, price) ->
            val llamaKey = PriceKeys.defiLlama(key)
            val change = changes[llamaKey] ?: foldedChanges[llamaKey.lowercase()]
            if (change == null) price else price.copy(change24hPercent = change)
        }
    }

    private suspend fun chartOf(
        kind: PriceSourceKind,
        asset: Asset,
        key: String,
        fiat: FiatCurrency,
    ): List<PricePoint> = when (kind) {
        PriceSourceKind.COINGECKO -> {
            val target = if (fiat.native) fiat.coinGeckoCode else "usd"
            val id = asset.coinGeckoId
            // Charting by id is preferred; the contract route is used only when the asset has no
            // CoinGecko id.
            val runCoinGecko = if (id != null) {
                coinGecko.marketChart(id, target, CHART_DAYS)
            } else {
                val platform = asset.network.coinGeckoPlatformId
                val contract = asset.contract
                if (platform == null || contract == null) {
                    // Gives gated a NetworkException, which it records as a failure for this
                    // source.
                    throw NetworkException.InvalidResponse("no price id")
                }
                coinGecko.contractMarketChart(
                    platform, Asset.contractKey(asset.network, contract), target, CHART_DAYS,
                )
            }
            runCoinGecko
        }
        PriceSourceKind.DEFILLAMA -> defiLlama.chart(
            PriceKeys.defiLlama(key),
            (clock.nowMillis() / 1000) - CHART_DAYS * 86_400,
        )
        // No chart from Coinbase.
        PriceSourceKind.COINBASE -> throw NetworkException.InvalidResponse("no chart")
    }

    /**
     * Returns Failed at once while the gate is closed. Otherwise it runs block under
     * config.timeoutMillis, resets the gate on success, and turns timeouts, network, schema and
     * arithmetic errors into a recorded failure. Any other exception propagates with the gate
     * unchanged.
     */
    private suspend fun <T> gated(
        kind: PriceSourceKind,
        block: suspend () -> T,
    ): Gated<T> {
        val gate = gates.getValue(kind)
        gate.skipped(clock.nowMillis())?.let { return Gated.Failed(it) }
        return try {
            val value = withTimeout(config.timeoutMillis) { block() }
            gate.succeeded()
            Gated.Ok(value)
        } catch (timeout: TimeoutCancellationException) {
            Gated.Failed(gate.failed(clock.nowMillis(), NetworkException.Timeout(timeout), config))
        } catch (e: NetworkException) {
            Gated.Failed(gate.failed(clock.nowMillis(), e, config))
        } catch (e: SerializationException) {
            Gated.Failed(
                gate.failed(
                    clock.nowMillis(), NetworkException.InvalidResponse("schema", e), config,
                ),
            )
        } catch (e: IllegalArgumentException) {
            // A value the provider sent that does not fit the expected schema.
            Gated.Failed(
                gate.failed(
                    clock.nowMillis(), NetworkException.InvalidResponse("schema", e), config,
                ),
            )
        } catch (e: ArithmeticException) {
            Gated.Failed(
                gate.failed(
                    clock.nowMillis(), NetworkException.InvalidResponse("number", e), config,
                ),
            )
        }
    }

    /**
     * Form encoding, so a space becomes '+' rather than %20.
     */
    private fun encode(text: String): String = URLEncoder.encode(text, Charsets.UTF_8.name())

    // -- fx -------------------------------------------------------------

    /** USD→fiat rate, or null if no provider can give one.
     *
     *  The last known rates stand in for a failed refresh only up to
     *  [MAX_STALE_FX_MILLIS]. */
    private suspend fun usdToFiatRate(fiat: FiatCurrency): FxRate? = mutex.withLock {
        if (!fxLoaded) {
            // Store errors are swallowed and treated as no saved rates.
            fxRates = runCatching { fxStore?.load() }.getOrNull()
            fxLoaded = true
        }
        val now = clock.nowMillis()

        // Cached rates, while within the FX cache period.
        val cached = fxRates
        // The cache period is strict: a rate exactly fxCacheMillis old is refreshed.
        if (cached != null && (now - cached.fetchedAtMillis) < FiatCurrency.fxCacheMillis) {
            val rate = cached.rates[fiat.code]
            // A cached set without this fiat falls through to a network refresh.
            if (rate != null) return@withLock FxRate.Decimal(rate)
        }

        val fresh = try {
            // Only NetworkException is caught; any other exception leaves this method and releases
            // the mutex.
            fxClient.latestUsd(now)
        } catch (_: NetworkException) {
            null
        }
        if (fresh != null) {
            fxRates = fresh
            // A failed save is ignored; the fresh rates still stay in memory.
            runCatching { fxStore?.save(fresh) }
            fresh.rates[fiat.code]?.let { return@withLock FxRate.Decimal(it) }
        }

        // Fallback: an exact USD→fiat ratio from CoinGecko's exchange rates.
        if (fiat.fallbackFx) {
            // Runs through the CoinGecko gate while holding the mutex, so failures here also make
            // CoinGecko price calls skip.
            val tap = gated(PriceSourceKind.COINGECKO) { coinGecko.exchangeRates() }
            if (tap is Gated.Ok) {
                val target = tap.value[fiat.coinGeckoCode]
                val usd = tap.value["usd"]
                // Both entries are needed, and a zero or negative USD value is rejected before it
                // is used in the ratio.
                if (target != null && usd != null && usd.signum() > 0) {
                    return@withLock FxRate.Ratio(FiatMath.fxRatio(target, usd))
                }
            }
        }

        // Last known rates, if not older than MAX_STALE_FX_MILLIS.
        val stale = fxRates
        // Inclusive bound of 604,800,000 ms. The stale set may be the fresh fetch that lacked this
        // fiat, in which case the lookup fails again.
        if (stale != null && (now - stale.fetchedAtMillis) <= MAX_STALE_FX_MILLIS) {
            stale.rates[fiat.code]?.let { return@withLock FxRate.Decimal(it) }
        }

        null
    }

    /**
     * Two forms: a decimal rate from an FX provider, or an exact fraction from CoinGecko's
     * exchange rates.
     */
    private sealed interface FxRate {
        fun convert(usd: BigDecimal): BigDecimal

        class Decimal(val rate: BigDecimal) : FxRate {
            override fun convert(usd: BigDecimal): BigDecimal = FiatMath.convert(usd, rate)
        }

        class Ratio(val ratio: Fraction) : FxRate {
            override fun convert(usd: BigDecimal): BigDecimal {
                val value = Fraction.of(usd).times(ratio)
                // Division to 40 significant digits keeps results such as 1/3 from throwing on a
                // non-terminating expansion.
                return BigDecimal(value.numerator).divide(BigDecimal(value.denominator), PRECISION)
            }
        }
    }

    // -- types ----------------------------------------------------------

    private sealed interface SourceResult {
        /**
         * Per-key prices from one source, already matched back to our keys.
         */
        class Ok(val prices: Map<String, CoinPrice>) : SourceResult
        class Failed(val reason: PriceFailure) : SourceResult
    }

    /**
     * Out-projected so Failed, typed Gated<Nothing>, fits any Gated<T>.
     */
    private sealed interface Gated<out T> {
        class Ok<T>(val value: T) : Gated<T>
        class Failed(val reason: PriceFailure) : Gated<Nothing>
    }

    /** Per-source breaker and 429 backoff. */
    private class SourceGate {
        /**
         * Counts 429s since the last success and picks the backoff step. All three fields are read
         * and written only inside synchronized methods.
         */
        private var consecutive429 = 0
        private var skipUntil = 0L
        private var rateLimited = false

        @Synchronized
        fun skipped(now: Long): PriceFailure? = when {
            // skipUntil starts at 0, so a new gate never skips.
            now >= skipUntil -> null
            rateLimited -> PriceFailure.RATE_LIMITED
            else -> PriceFailure.PRICES
        }

        @Synchronized
        fun succeeded() {
            skipUntil = 0
            rateLimited = false
            consecutive429 = 0
        }

        @Synchronized
        fun failed(now: Long, error: NetworkException, config: PriceConfig): PriceFailure = when {
            // Ladder example: with backoff [1000, 5000, 30000], successive 429s wait 1,000, 5,000
            // and then 30,000 ms, and every later 429 waits 30,000. An empty ladder falls back to
            // failureSkipMillis.
            error is NetworkException.Http && error.code == 429 -> {
                val backoff = config.backoff429Millis
                val ladder = backoff.getOrNull(consecutive429) ?: backoff.lastOrNull()
                    ?: config.failureSkipMillis
                // `Retry-After`, capped at `maxRetryAfterMillis`, takes precedence
                // over the backoff ladder.
                val retryAfter = error.retryAfterSeconds
                val wait = if (retryAfter != null) {
                    // Retry-After is in seconds, capped in seconds, then converted: 120 s with a
                    // 60,000 ms cap gives 60,000 ms.
                    minOf(retryAfter, config.maxRetryAfterMillis / 1000) * 1000L
                } else {
                    ladder
                }
                // Only succeeded resets this count, so 429s separated by other failures keep
                // climbing the ladder.
                consecutive429 += 1
                skipUntil = now + wait
                rateLimited = true
                PriceFailure.RATE_LIMITED
            }
            // Leaves skipUntil and rateLimited as they were, so the source is tried again on the
            // next call.
            !error.isRetryable -> PriceFailure.PRICES // a retry cannot fix it.
            else -> {
                // The breaker: a failing source is skipped for `failureSkipMillis`.
                skipUntil = now + config.failureSkipMillis
                rateLimited = false
                PriceFailure.PRICES
            }
        }
    }

    public companion object {
        /**
         * Compared with fiat.code, so no conversion is needed when USD is requested.
         */
        private const val USD = "USD"

        /** One chart window for every source. */
        private const val CHART_DAYS = 7

        /** How long the last known FX rates may stand in for a failed refresh. */
        public const val MAX_STALE_FX_MILLIS: Long = 7 * 86_400_000L

        /**
         * Forty significant digits with banker's rounding, used by FxRate.Ratio.
         */
        public val PRECISION: MathContext = MathContext(40, RoundingMode.HALF_EVEN)
    }
}
