/*
 * Tells not-listed and failed lookups apart; only Found carries an id.
 */
package com.melrora.wallet.kit.service

sealed interface PriceIdLookup {
    data object NotListed : PriceIdLookup
    data object Failed : PriceIdLookup
    data class Found(val coinGeckoId: String) : PriceIdLookup
}
