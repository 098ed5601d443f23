package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.session.PortfolioState

/**
 * Bundles both values into the pair shape ReplacePriceCollector consumes.
 */
internal suspend fun pairPortfolioWithCurrency(
    portfolio: PortfolioState,
    currency: FiatCurrency,
): Pair<PortfolioState, FiatCurrency> = portfolio to currency
