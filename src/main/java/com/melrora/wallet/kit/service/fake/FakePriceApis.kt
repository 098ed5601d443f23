/*
 * Fakes an HTTP client that answers price requests by matching URL prefixes and building JSON
 * bodies by string concatenation from two fixed tables, USD prices with 24h changes and
 * fiat-per-USD rates. execute waits a configurable latency, reads the current mode, then routes to
 * one handler per source. The mode decides which price sources fail with an error status. The two
 * chart endpoints share series, a deterministic walk seeded from the coin id and anchored at the
 * clock's current time.
 */
package com.melrora.wallet.kit.service.fake

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.HttpRequest
import com.melrora.wallet.kit.net.HttpResponse
import com.melrora.wallet.kit.net.PriceConfig
import com.melrora.wallet.kit.net.PriceSourceKind
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.delay

/**
 * Serves simplified versions of three HTTPS price APIs — CoinGecko, DefiLlama, Coinbase — plus
 * the keyless fiat table (`open.er-api.com`). Base URLs and Coinbase symbols come from
 * [PriceConfig.DEFAULT]. Current prices and 24h changes are fictional constants, and charts are
 * a seeded random walk ending at the current price.
 */
internal class FakePriceApis(
    private val clock: Clock,
    private val latencyMillis: () -> Long,
    private val mode: () -> Mode,
) : HttpClient {
    /**
     * In UP every source answers. In PRIMARY_DOWN only CoinGecko fails (429) while DefiLlama and
     * Coinbase still answer. In DOWN all three price sources return 503. The fiat table answers in
     * every mode.
     */
    enum class Mode { UP, PRIMARY_DOWN, DOWN }

    private val config = PriceConfig.DEFAULT
    /**
     * Null when the config has no source of that kind, which makes isFor false and sends such
     * requests to the 404 branch.
     */
    private fun base(kind: PriceSourceKind) = config.source(kind)?.baseUrl

    override suspend fun execute(request: HttpRequest): HttpResponse {
        // The delay comes before routing, so every reply waits, 404s included. Both lambdas are
        // read on each call, so latency and mode can change between requests.
        delay(latencyMillis())
        val url = request.url
        val mode = mode()
        return when {
            // Checked before any mode test, so the fiat table never fails. It is a prefix match,
            // so a query string after "USD" still matches.
            url.startsWith("https://open.er-api.com/v6/latest/USD") -> ok(fxTable())
            // CoinGecko answers 429 while only the primary is down, 503 when everything is down.
            url.isFor(PriceSourceKind.COINGECKO) -> when (mode) {
                Mode.UP -> coinGecko(url)
                Mode.DOWN -> HttpResponse(503, "")
                Mode.PRIMARY_DOWN -> HttpResponse(429, "")
            }
            url.isFor(PriceSourceKind.DEFILLAMA) ->
                if (mode == Mode.DOWN) HttpResponse(503, "") else defiLlama(url)
            url.isFor(PriceSourceKind.COINBASE) ->
                if (mode == Mode.DOWN) HttpResponse(503, "") else ok(coinbase())
            else -> HttpResponse(404, "") // an endpoint the fake doesn't model
        }
    }

    /**
     * A plain string-prefix test on the raw URL. The first matching branch in execute wins.
     */
    private fun String.isFor(kind: PriceSourceKind): Boolean =
        base(kind)?.let { startsWith(it) } == true

    private fun ok(body: String) = HttpResponse(200, body)

    // ---- CoinGecko ----

    private fun coinGecko(url: String): HttpResponse {
        // java.net.URI throws URISyntaxException on a malformed URL; nothing here catches it.
        val path = URI(url).path
        val params = query(url)
        return when {
            path.endsWith("/simple/price") -> {
                // The currency is echoed back as given, and only the lookup is uppercased. For
                // vs_currencies=eur, bitcoin gives 83965 × 0.92 = 77247.8, so the body is
                // {"bitcoin":{"eur":77247.800000,"eur_24h_change":-0.24}}.
                val vs = params["vs_currencies"].orEmpty()
                val rate = fxPerUsd(vs.uppercase())
                // Unknown ids are dropped, and a missing ids parameter yields "{}". A repeated id
                // is kept, so its key appears twice in the JSON.
                val ids = params["ids"].orEmpty().split(',').filter { it in USD_PRICES }
                ok(ids.joinToString(",", "{", "}") { id ->
                    val (price, change) = USD_PRICES.getValue(id)
                    "\"" + id + "\":{\"" + vs + "\":" + (price * rate).scaled() + ",\"" + vs + "_24h_change\":" + change + "}"
                })
            }
            path.endsWith("/market_chart") -> {
                val vs = params["vs_currency"].orEmpty()
                // "/api/v3/coins/bitcoin/market_chart" leaves "bitcoin". When the remainder has
                // three slash-separated segments, the third is used.
                val coinId = path.substringAfter("/coins/").removeSuffix("/market_chart")
                    .split('/').let { if (it.size == 3) it[2] else it[0] }
                val rate = fxPerUsd(vs.uppercase())
                // An unknown coin is still charted, around 1 unit times the fiat rate, rather than
                // returning 404.
                val points = series(
                    coinId,
                    (USD_PRICES[coinId]?.first ?: BigDecimal.ONE) * rate,
                    CHART_POINTS,
                    HOUR_MILLIS,
                )
                ok(points.joinToString(",", "{\"prices\":[", "]}") { (ts, price) -> "[$ts,$price]" })
            }
            path.endsWith("/exchange_rates") ->
                ok("{\"rates\":{${FiatCurrency.all.joinToString(",") { fiat ->
                    "\"${fiat.coinGeckoCode}\":{\"value\":${fxPerUsd(fiat.code)}}"
                }}}}")
            else -> HttpResponse(404, "{\"error\":\"coin not found\"}")
        }
    }

    // ---- DefiLlama ----

    private fun defiLlama(url: String): HttpResponse {
        val path = URI(url).path
        // Integer division truncates to whole seconds.
        val nowSeconds = clock.nowMillis() / 1000

        // Keys are URL-decoded and split on commas, and empty pieces are dropped:
        // "coingecko:bitcoin,,coingecko:tron" gives two keys.
        fun llamaKeys(prefix: String) =
            URLDecoder.decode(path.substringAfter(prefix), "UTF-8").split(',').filter { it.isNotEmpty() }

        // Coins the fake doesn't know are just absent from the reply.
        fun llamaIdOf(key: String): String? =
            key.removePrefix("coingecko:").takeIf { key.startsWith("coingecko:") && it in USD_PRICES }

        return when {
            path.startsWith("/prices/current/") -> {
                val keys = llamaKeys("/prices/current/")
                // The reply is keyed by the original request key. Prices are plain USD with no
                // fiat conversion, and the symbol is the id's first four letters uppercased, so
                // "ethereum" becomes "ETHE".
                ok(keys.mapNotNull { key -> llamaIdOf(key)?.let { key to it } }
                    .joinToString(",", "{\"coins\":{", "}}") { (key, id) ->
                        val (price) = USD_PRICES.getValue(id)
                        "\"$key\":{\"price\":$price,\"symbol\":\"${id.take(4).uppercase()}\"," +
                            "\"timestamp\":$nowSeconds,\"confidence\":0.99}"
                    })
            }
            path.startsWith("/percentage/") -> {
                val keys = llamaKeys("/percentage/")
                ok(keys.mapNotNull { key -> llamaIdOf(key)?.let { key to it } }
                    .joinToString(",", "{\"coins\":{", "}}") { (key, id) ->
                        "\"$key\":${USD_PRICES.getValue(id).second}"
                    })
            }
            path.startsWith("/chart/") -> {
                // Only the first key is charted. A missing or unknown key still returns 200 with
                // an empty coins object.
                val key = llamaKeys("/chart/").firstOrNull().orEmpty()
                val id = llamaIdOf(key) ?: return ok("{\"coins\":{}}")
                // Uses the USD price with 42 samples four hours apart.
                val points = series(id, USD_PRICES.getValue(id).first, LLAMA_CHART_POINTS, 4 * HOUR_MILLIS)
                val prices = points.joinToString(",") { (ts, price) ->
                    // DefiLlama sample timestamps are in seconds, unlike CoinGecko's milliseconds.
                    "{\"timestamp\":${ts / 1000},\"price\":$price}"
                }
                ok("{\"coins\":{\"$key\":{\"symbol\":\"${id.take(4).uppercase()}\"," +
                    "\"confidence\":0.99,\"decimals\":0,\"prices\":[$prices]}}}")
            }
            else -> HttpResponse(404, "")
        }
    }

    // ---- Coinbase ----

    private fun coinbase(): String {
        // Every configured symbol with a known USD price gets a rate; the rest are left out.
        val source = config.source(PriceSourceKind.COINBASE)
        // Symbols map coin id to Coinbase symbol. A missing Coinbase source yields an empty rates
        // object.
        val symbols = source?.symbols ?: emptyMap()
        // Ripple at 2.41 gives 1/2.41 rounded to 16 significant digits, 0.4149377593360996.
        val rates = symbols.mapNotNull { (id, symbol) ->
            val priceUsd = USD_PRICES[id]?.first ?: return@mapNotNull null
            // Coinbase's "rates" are units-of-asset per USD.
            val perUsd = BigDecimal.ONE.divide(priceUsd, MathContext(16, RoundingMode.HALF_EVEN))
            "\"$symbol\":\"${perUsd.toPlainString()}\""
        }
        // Unlike the other endpoints, the rates here are quoted JSON strings.
        return "{\"data\":{\"currency\":\"USD\",\"rates\":{${rates.joinToString(",")}}}}"
    }

    /**
     * Lists every FiatCurrency code. Codes missing from FX_PER_USD show a rate of 1.
     */
    private fun fxTable(): String =
        "{\"result\":\"success\",\"base_code\":\"USD\",\"rates\":{" +
            FiatCurrency.all.joinToString(",") { "\"${it.code}\":${fxPerUsd(it.code)}" } +
            "}}"

    // ---- helpers ----

    /**
     * A drifting walk *ending at* the current value — the newest sample is exactly today's
     * price. Each coin gets its own seeded trend, shaped by an exponential-smoothing layer
     * (smooth random velocity ⇒ trends with gradual turning points rather than per-tick coin
     * flips). Walks backward from the known endpoint, so there is no position to carry between
     * calls.
     */
    private fun series(coinId: String, endPrice: BigDecimal, count: Int, intervalMillis: Long): List<Pair<Long, String>> {
        val now = clock.nowMillis()
        val basis = 10_000
        // Masking to 31 bits keeps the seed non-negative. The same id always gives the same walk;
        // only the timestamps move with the clock.
        var seed = coinId.fold(17L) { acc, c -> (acc * 31 + c.code) and 0x7FFFFFFF }
        fun next(amplitude: Int): Int {
            // Because the seed is non-negative, the result lies in [-amplitude, amplitude]. For
            // amplitude 4, seed % 9 is 0..8, and subtracting 4 gives -4..4.
            seed = (seed * 1103515245 + 12345) and 0x7FFFFFFF
            return (seed % (amplitude * 2 + 1)).toInt() - amplitude
        }
        // Stablecoins only jitter around their price; everything else drifts.
        val stable = coinId in STABLECOINS
        // Levels are offsets in basis points from the end price, so a level of 25 means a factor
        // of 1.0025.
        val levels = IntArray(count)
        if (stable) {
            // The last slot stays 0, so the newest sample is exactly endPrice. The others sit
            // within ±4 basis points.
            for (i in 0 until count - 1) levels[i] = next(4)
        } else {
            var velocity = 0
            var level = 0
            // Fills from the newest index backward, so levels[count-1] is 0. If next(40) returns
            // 20 first, velocity becomes 5 and the second-newest level is -5 (factor 0.9995).
            // Velocity stays within ±40, so with 168 points the level stays within ±6680 and the
            // factor stays positive.
            for (i in count - 1 downTo 0) {
                levels[i] = level
                velocity = (velocity * 3 + next(40)) / 4 // smooth random momentum
                level -= velocity
            }
        }
        // Dividing by 10000 always terminates, so the exact BigDecimal divide cannot throw. Index
        // count-1 is stamped now; index 0 is (count-1) intervals earlier, which is 167 hours back
        // for the CoinGecko chart.
        return levels.mapIndexed { i, level ->
            val factor = BigDecimal(basis + level).divide(BigDecimal(basis))
            (now - (count - 1 - i) * intervalMillis) to (endPrice * factor).scaled()
        }
    }

    /**
     * A null rawQuery becomes empty. Pairs without '=' are dropped, and only values are decoded,
     * not keys. For a duplicate key, toMap keeps the last value.
     */
    private fun query(url: String): Map<String, String> =
        URI(url).rawQuery.orEmpty().split('&').mapNotNull {
            val kv = it.split('=', limit = 2)
            if (kv.size == 2) kv[0] to URLDecoder.decode(kv[1], "UTF-8") else null
        }.toMap()

    /**
     * Six decimals with half-even rounding. toPlainString avoids exponent notation in the JSON.
     */
    private fun BigDecimal.scaled() = setScale(6, RoundingMode.HALF_EVEN).toPlainString()

    private val HOUR_MILLIS = 3_600_000L
    /**
     * 168 hourly points span seven days.
     */
    private val CHART_POINTS = 7 * 24

    // 42 four-hour points span seven days.
    private val LLAMA_CHART_POINTS = 42

    /**
     * These ids take the jitter branch in series instead of the drifting walk.
     */
    private val STABLECOINS = setOf("tether", "usd-coin", "binance-bridged-usdt-bnb-smart-chain")

    // Fiat value of 1 USD; unknown codes count as 1.
    private fun fxPerUsd(code: String): BigDecimal =
        FX_PER_USD[code] ?: BigDecimal.ONE

    companion object {
        /**
         * Each pair holds the USD price first and the 24h change, echoed as a percentage figure,
         * second.
         */
        val USD_PRICES: Map<String, Pair<BigDecimal, BigDecimal>> = mapOf(
            "bitcoin" to (BigDecimal("83965") to BigDecimal("-0.24")),
            "ethereum" to (BigDecimal("1912.45") to BigDecimal("0.39")),
            "tether" to (BigDecimal("1.0001") to BigDecimal("0.01")),
            "usd-coin" to (BigDecimal("0.9999") to BigDecimal("0.01")),
            "tron" to (BigDecimal("0.2437") to BigDecimal("-0.26")),
            "binancecoin" to (BigDecimal("612.4") to BigDecimal("1.12")),
            "polygon-ecosystem-token" to (BigDecimal("0.2412") to BigDecimal("-1.8")),
            "binance-bridged-usdt-bnb-smart-chain" to (BigDecimal("0.9991") to BigDecimal("0.02")),
            "ripple" to (BigDecimal("2.41") to BigDecimal("0.85")),
            "litecoin" to (BigDecimal("98.12") to BigDecimal("-0.64")),
            "solana" to (BigDecimal("148.35") to BigDecimal("2.07")),
            "the-open-network" to (BigDecimal("3.12") to BigDecimal("-1.18")),
            "dogecoin" to (BigDecimal("0.2215") to BigDecimal("1.42")),
        )
        /**
         * Keys are uppercase, matching the uppercased lookups in the CoinGecko handler.
         */
        private val FX_PER_USD = mapOf(
            "USD" to BigDecimal.ONE,
            "EUR" to BigDecimal("0.92"),
            "RUB" to BigDecimal("92.5"),
            "UAH" to BigDecimal("41.3"),
            "RON" to BigDecimal("4.58"),
            "MDL" to BigDecimal("17.6"),
            "CNY" to BigDecimal("7.12"),
            "INR" to BigDecimal("83.4"),
        )
    }
}
