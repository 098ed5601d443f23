/*
 * Publishes prices for the repository's price keys: when the published prices use another fiat,
 * the price book's cached status is applied first, then refreshed prices, each only while the
 * wallet is still current.
 */
package com.melrora.wallet.session

import com.melrora.wallet.kit.format.FiatCurrency

/** Applies known prices when the selected fiat changed, then refreshed ones. */
suspend fun refreshPrices(
    repository: WalletRepository,
    currency: FiatCurrency,
    wallet: String,
    reset: Boolean,
) {
    val keys = repository.priceKeys()
    val cachedFiat = repository.portfolioState.value.prices?.fiat
    if (cachedFiat != currency) {
        val cached = repository.priceBook.status(currency, keys)
        if (repository.isCurrent(wallet)) repository.applyPrices(cached)
    }
    val refreshed = repository.priceBook.refresh(currency, keys, reset)
    // Checked again after the suspending refresh, since the current wallet may change while it
    // runs.
    if (repository.isCurrent(wallet)) repository.applyPrices(refreshed)
}
