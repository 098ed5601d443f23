// Stands in for the price and exchange-rate servers kit/net reads: CoinGecko (CoinGeckoClient and PriceService's
// contract → id lookup), DefiLlama (DefiLlamaClient), Coinbase (CoinbaseClient) and the open.er-api-style FX
// endpoint (ExchangeRateClient). A test seeds USD price histories per CoinGecko id, token listings and USD → fiat
// rates; spot prices, 24h changes, charts and conversions are all worked out from them.
package com.melrora.wallet.stubs

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.net.PriceConfig
import com.melrora.wallet.kit.net.PriceSourceKind
import java.math.BigDecimal
import java.math.MathContext
import java.util.TreeMap

class PriceBoard {
    private val history = HashMap<String, TreeMap<Long, BigDecimal>>()
    private val listings = HashMap<String, String>()
    private val fx = HashMap(mapOf("USD" to BigDecimal.ONE))

    /** Records [id]'s USD price at [atMillis]. */
    fun price(id: String, usd: String, atMillis: Long = System.currentTimeMillis()) {
        history.getOrPut(id) { TreeMap() }[atMillis] = BigDecimal(usd)
    }

    /** Lists [contract] on [network] as the coin [id], under CoinGecko's platform and DefiLlama's chain names. */
    fun list(id: String, network: Network, contract: String) {
        val key = Asset.contractKey(network, contract)
        network.coinGeckoPlatformId?.let { listings["$it:$key"] = id }
        PriceConfig.DEFAULT.defiLlamaChains[network.id]?.let { listings["$it:$key"] = id }
    }

    /** Sets the units of [code] per US dollar. */
    fun rate(code: String, perUsd: String) { fx[code.uppercase()] = BigDecimal(perUsd) }

    private fun spot(id: String) = history[id]?.lastEntry()?.value

    private fun change24h(id: String): BigDecimal? {
        val points = history[id] ?: return null
        val then = (points.floorEntry(points.lastKey() - DAY) ?: points.firstEntry()).value
        return (points.lastEntry().value - then).divide(then, MathContext.DECIMAL64).movePointRight(2)
    }

    private fun perUsd(code: String) = fx[code.uppercase()] ?: throw Rejected(400, obj("error" to "invalid vs_currency").toString())

    private fun chart(id: String, fromMillis: Long) = history[id]?.tailMap(fromMillis)?.entries.orEmpty()

    // ---- CoinGecko

    fun coinGecko(path: List<String>, query: Map<String, String>): Reply {
        fun quotes(ids: Map<String, String>): Reply {
            val currency = query.getValue("vs_currencies").lowercase()
            return Reply.json(json(ids.mapNotNull { (key, id) ->
                val usd = spot(id) ?: return@mapNotNull null
                // The 24h change is always included. CoinGecko adds it only when
                // include_24hr_change is true.
                key to mapOf(currency to usd * perUsd(currency), "${currency}_24h_change" to change24h(id))
            }.toMap()))
        }
        fun coinChart(id: String?): Reply {
            val rate = perUsd(query.getValue("vs_currency"))
            val days = query["days"]?.toLong() ?: 1
            id ?: throw Rejected(404, obj("error" to "coin not found").toString())
            // Only prices are returned. CoinGecko's market_chart also has market_caps and
            // total_volumes.
            return Reply.json(obj("prices" to chart(id, System.currentTimeMillis() - days * DAY).map { listOf(it.key, it.value * rate) }))
        }
        return when {
            path == listOf("simple", "price") -> quotes(query.getValue("ids").split(',').associateWith { it })
            path.size == 3 && path.take(2) == listOf("simple", "token_price") -> quotes(
                query.getValue("contract_addresses").split(',').mapNotNull { c -> listings["${path[2]}:${c.lowercase()}"]?.let { c.lowercase() to it } }.toMap(),
            )
            path == listOf("exchange_rates") -> {
                val btc = spot("bitcoin") ?: throw Rejected(503, "{}")
                // Each rate has only a value, without the name, unit and type fields CoinGecko
                // gives.
                Reply.json(obj("rates" to mapOf("btc" to mapOf("value" to 1)) + fx.mapKeys { it.key.lowercase() }.mapValues { mapOf("value" to btc * it.value) }))
            }
            path.size == 3 && path[0] == "coins" && path[2] == "market_chart" -> coinChart(path[1].takeIf { it in history })
            path.size == 5 && path[0] == "coins" && path[2] == "contract" && path[4] == "market_chart" -> coinChart(listings["${path[1]}:${path[3]}"])
            path.size == 4 && path[0] == "coins" && path[2] == "contract" ->
                Reply.json(obj("id" to (listings["${path[1]}:${path[3]}"] ?: throw Rejected(404, obj("error" to "coin not found").toString()))))
            else -> throw Rejected(404, "{}")
        }
    }

    // ---- DefiLlama (USD only; keys are "coingecko:<id>" or "<chain>:<contract>")

    fun defiLlama(path: List<String>, query: Map<String, String>): Reply {
        fun idOf(key: String) = if (key.startsWith("coingecko:")) key.removePrefix("coingecko:") else listings[key.lowercase()]
        fun coins(keys: String, value: (String) -> Any?) =
            Reply.json(obj("coins" to keys.split(',').mapNotNull { key -> idOf(key)?.let(value)?.let { key to it } }.toMap()))
        return when {
            path.size == 3 && path.take(2) == listOf("prices", "current") -> coins(path[2]) { id ->
                spot(id)?.let { mapOf("price" to it, "timestamp" to history.getValue(id).lastKey() / 1000, "confidence" to 0.99) }
            }
            path.size == 2 && path[0] == "percentage" -> coins(path[1]) { change24h(it) }
            path.size == 2 && path[0] == "chart" -> coins(path[1]) { id ->
                mapOf("prices" to chart(id, query.getValue("start").toLong() * 1000).map { mapOf("timestamp" to it.key / 1000, "price" to it.value) })
                    .takeIf { history.containsKey(id) }
            }
            else -> throw Rejected(404, "{}")
        }
    }

    // ---- Coinbase: units of each currency per USD

    fun coinbase(path: List<String>): Reply {
        if (path != listOf("exchange-rates")) throw Rejected(404, "{}")
        val symbols = PriceConfig.DEFAULT.source(PriceSourceKind.COINBASE)?.symbols.orEmpty()
        val coins = symbols.mapNotNull { (id, symbol) -> spot(id)?.let { symbol to BigDecimal.ONE.divide(it, MathContext.DECIMAL64).toPlainString() } }
        return Reply.json(obj("data" to obj("currency" to "USD", "rates" to fx.mapValues { it.value.toPlainString() } + coins)))
    }

    // ---- FX (open.er-api shape)

    fun fx(): Reply = Reply.json(obj("result" to "success", "base_code" to "USD", "rates" to fx))

    private companion object {
        const val DAY = 86_400_000L
    }
}
