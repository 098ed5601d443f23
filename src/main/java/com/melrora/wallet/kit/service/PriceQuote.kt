/*
 * Holds one batch price fetch for a fiat currency: the prices returned, the keys that failed, an
 * optional failure kind and the fetch time.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.net.CoinPrice

class PriceQuote(
    val fiat: FiatCurrency,
    /** Keyed by [Asset.priceKey]. */
    val prices: Map<String, CoinPrice>,
    /** `priceKey`s of the ids in the batch that failed to return. */
    val failedKeys: Set<String>,
    val failure: PriceFailure?,
    val fetchedAtMillis: Long,
) {
    /**
     * failed() builds a quote with no prices, where failedKeys are the given keys with duplicates
     * collapsed by toSet.
     */
    companion object {
        /** Every requested key failed. */
        fun failed(
            fiat: FiatCurrency,
            keys: Collection<String>,
            reason: PriceFailure,
            nowMillis: Long,
        ) = PriceQuote(
            fiat = fiat,
            prices = emptyMap(),
            failedKeys = keys.toSet(),
            failure = reason,
            fetchedAtMillis = nowMillis,
        )
    }
}

private val worse2: (PriceFailure, PriceFailure) -> PriceFailure = ::worse

private val worse3: (PriceFailure, PriceFailure) -> PriceFailure = ::worse
