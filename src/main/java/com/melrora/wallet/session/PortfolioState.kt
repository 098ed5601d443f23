package com.melrora.wallet.session

import com.melrora.wallet.kit.service.PriceFailure
import com.melrora.wallet.kit.service.PriceTable
import com.melrora.wallet.kit.service.WalletError
import java.math.BigInteger

/**
 * Raw portfolio data — balances and prices only.
 */
data class PortfolioState(
    val balances: Map<String, java.math.BigInteger> = emptyMap(),
    /** Route ids whose balance fetch was rejected as frozen. */
    val frozen: Set<String> = emptySet(),
    val networkErrors: Map<String, WalletError> = emptyMap(),
    val assetErrors: Map<String, WalletError> = emptyMap(),
    val prices: PriceTable? = null,
    /** True when the last price fetch failed. */
    val pricesFailed: Boolean = false,
    /** Reason the previous price refresh failed, when [pricesFailed] is true. */
    val pricesFailure: PriceFailure? = null,
    /** When prices were last successfully refreshed, or null. */
    val pricesUpdatedAtMillis: Long? = null,
    /** When balances were last successfully refreshed, or null. */
    val balancesUpdatedAtMillis: Long? = null,
    /** A balance/price refresh pass is currently in flight. */
    val refreshing: Boolean = false,
    val hasData: Boolean = false,
    /** Completed at least one refresh this session. */
    val refreshedOnce: Boolean = false,
)
