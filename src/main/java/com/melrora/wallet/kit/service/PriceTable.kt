package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.format.FiatFormatter
import com.melrora.wallet.kit.net.CoinPrice

import java.math.BigDecimal
import java.math.BigInteger

/**
 * Fiat prices and their age for one currency.
 *
 * A table carries only the assets it was able to price, and [price] answers null for the rest.
 */
class PriceTable(
    val fiat: FiatCurrency,
    /** Keyed by [Asset.priceKey]. */
    private val prices: Map<String, CoinPrice>,
    val fetchedAtMillis: Long,
) {
    /**
     * Returns the held map itself, keyed by priceKey. An entry without its own fetchedAtMillis
     * takes the table's age, both in fetchedAtMillis(asset) and in since. For a table aged 1000,
     * since(800) keeps an entry with no age but drops one aged 500.
     */
    val entries: Map<String, CoinPrice> get() = prices

    /** Null when this table does not price the asset. */
    fun price(asset: Asset): CoinPrice? = asset.priceKey?.let { prices[it] }

    /** Fiat value of [baseUnits] of [asset]; null when it is not priced. */
    fun fiatValue(asset: Asset, baseUnits: BigInteger): BigDecimal? =
        price(asset)?.let { FiatFormatter.value(baseUnits, asset.decimals, it.price) }

    /** True when the table holds no prices at all. */
    val isEmpty: Boolean get() = prices.isEmpty()

    /**
     * When [asset] was priced; falls back to the table's [fetchedAtMillis] when the entry has no age of its own.
     */
    fun fetchedAtMillis(asset: Asset): Long? =
        price(asset)?.let { it.fetchedAtMillis ?: fetchedAtMillis }

    /** A view narrowed to assets priced at or after [sinceMillis], keeping their own ages. */
    fun since(sinceMillis: Long): PriceTable = PriceTable(
        fiat = fiat,
        prices = prices.filter { (_, price) ->
            (price.fetchedAtMillis ?: fetchedAtMillis) >= sinceMillis
        },
        fetchedAtMillis = fetchedAtMillis,
    )
}
