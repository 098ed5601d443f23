package com.melrora.wallet.ui.home

import com.melrora.wallet.kit.assets.DetectionChange
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.net.PriceConfig
import com.melrora.wallet.kit.security.WalletSettings
import com.melrora.wallet.kit.service.PriceFailure
import com.melrora.wallet.kit.service.WalletError
import com.melrora.wallet.session.Holding
import com.melrora.wallet.session.Holdings
import com.melrora.wallet.session.PortfolioState
import com.melrora.wallet.session.PortfolioTotals

/**
 * One immutable rendering of the Home screen, derived from [PortfolioState] + [WalletSettings]:
 * - **Loading** = no data yet and a sync is running or has not finished once.
 * - **Error** = no data after a finished sync ([WalletError]).
 * - Existing data stays visible while a refresh runs ([refreshing]).
 *
 * [allHoldings] is the fully built list used for totals. [holdings] is the rendered list, which can have
 * zero rows hidden by [HomeUiState.from]'s `hideZeroBalances` flag. [emptyWallet] is computed from
 * [allHoldings], independent of that filter.
 */
data class HomeUiState(
    val holdings: List<Holding> = emptyList(),
    val allHoldings: List<Holding> = holdings,
    val receiveHoldings: List<Holding> = allHoldings,
    val fiat: FiatCurrency = FiatCurrency.DEFAULT,
    val totals: PortfolioTotals? = null,
    val hidden: Boolean = false,
    val refreshing: Boolean = false,
    val loading: Boolean = true,
    val error: WalletError? = null,
    val offline: Boolean = false,
    /** Networks whose balances couldn't be read; empty when offline. */
    val failedNetworks: List<Network> = emptyList(),
    /** Price freshness for the fiat layer. */
    val prices: PricesState = PricesState.LOADING,
    /** Wall time when prices were last updated, if any. */
    val pricesUpdatedAtMillis: Long? = null,
    /** Wall time when balances were last updated, if any. */
    val updatedAtMillis: Long? = null,
    /** True when data has loaded and the holdings make up an empty wallet. */
    val emptyWallet: Boolean = false,
    /** True when every holding with a read error still has a saved amount. */
    val failedNetworksHaveSavedBalances: Boolean = true,
    /** Non-fatal token-price failure taken from the portfolio state. */
    val pricesFailure: PriceFailure? = null,
    val detection: DetectionChange? = null,
) {
    companion object {
        fun from(
            assets: List<Asset>,
            portfolio: PortfolioState,
            settings: WalletSettings,
            online: Boolean,
            hideZeroBalances: Boolean = false,
            detection: DetectionChange? = null,
            nowMillis: Long = System.currentTimeMillis(),
            prices: PriceConfig = PriceConfig.DEFAULT,
        ): HomeUiState {
            val fiat = settings.fiatCurrency
            val holdings = Holdings.build(assets, portfolio, fiat)
            val networks = assets.map { it.network.id }.toSet()
            // An empty asset list never counts as all failed, so it cannot mark the device offline
            // on its own.
            val allFailed = networks.isNotEmpty() && networks.all { it in portfolio.networkErrors }
            // Offline when the device is offline, or when every asset network failed and every error is Offline.
            val offline = if (online) allFailed && portfolio.networkErrors.values.all { it == WalletError.Offline } else true
            // Prices saved for a different fiat are ignored, so after a currency switch they
            // neither show nor count as usable.
            val pricesMatch = portfolio.prices?.fiat == fiat
            val usable = pricesMatch && holdings.any { it.price != null }
            val ageMillis = portfolio.pricesUpdatedAtMillis?.let { nowMillis - it }
            // Branch order matters. Matching prices without a failure are OK at any age. After a
            // failure, usable prices stay OK up to quietAgeMillis and STALE up to maxAgeMillis. A
            // missing timestamp skips both age checks.
            val prices = when {
                pricesMatch && !portfolio.pricesFailed -> PricesState.OK
                usable && ageMillis != null && ageMillis <= prices.quietAgeMillis -> PricesState.OK
                usable && ageMillis != null && ageMillis <= prices.maxAgeMillis -> PricesState.STALE
                !portfolio.refreshing && portfolio.refreshedOnce -> PricesState.UNAVAILABLE
                else -> PricesState.LOADING
            }
            val allHoldings = holdings
            val visibleHoldings =
                if (hideZeroBalances) {
                    // Only known zero amounts are hidden. A null amount, or a zero row with a read
                    // error, stays visible.
                    allHoldings.filterNot { holding -> holding.amount?.signum() == 0 && holding.error == null }
                } else {
                    allHoldings
                }
            // This uses the unfiltered list, so hiding zero balances never changes the receive
            // rows. Native-asset rows appear only when no holdings were built.
            val rendered =
                holdings.ifEmpty {
                    // Without any holdings, fall back to rows for the native assets.
                    Holdings.build(Assets.natives, portfolio, fiat)
                }
            // Totals come from the unfiltered list, so hidden zero rows never change them.
            val totals = Holdings.totals(allHoldings, fiat)
            // failedNetworksHaveSavedBalances is true when no holding has an error, because all on
            // an empty list is true.
            return HomeUiState(
                holdings = visibleHoldings,
                allHoldings = allHoldings,
                receiveHoldings = rendered,
                fiat = fiat,
                totals = totals,
                hidden = settings.hideBalances,
                refreshing = portfolio.refreshing,
                loading = !portfolio.hasData && (portfolio.refreshing || !portfolio.refreshedOnce),
                error = if (!portfolio.hasData && portfolio.refreshedOnce && !portfolio.refreshing) {
                    // A finished sync with no data but no recorded network error still yields an
                    // error, so it never stays loading.
                    portfolio.networkErrors.values.firstOrNull() ?: WalletError.ServiceUnavailable
                } else {
                    null
                },
                offline = offline,
                failedNetworks = if (offline) {
                    emptyList()
                } else {
                    // The order follows Networks.all, not the error map. Error ids absent from
                    // Networks.all are dropped.
                    Networks.all.filter { it.id in portfolio.networkErrors }
                },
                prices = prices,
                pricesUpdatedAtMillis = portfolio.pricesUpdatedAtMillis,
                updatedAtMillis = portfolio.balancesUpdatedAtMillis,
                emptyWallet = portfolio.hasData && Holdings.isEmptyWallet(allHoldings),
                failedNetworksHaveSavedBalances =
                    allHoldings.filter { it.error != null }.all { it.amount != null },
                pricesFailure = portfolio.pricesFailure,
                detection = detection,
            )
        }
    }

    /**
     * The banner stays hidden while loading or while the error screen shows.
     */
    val showOfflineBanner: Boolean get() = offline && !loading && error == null

    /** True when the FX rate failed for a non-native fiat and prices are not OK. */
    val showFiatRateNote: Boolean
        get() = pricesFailure == PriceFailure.FX_RATE && !fiat.native && prices != PricesState.OK
}
