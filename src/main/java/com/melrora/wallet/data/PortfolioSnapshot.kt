package com.melrora.wallet.data

import java.math.BigInteger

/**
 * A point-in-time view of token balances and of when [balances] were last loaded
 * (wall-clock millis).
 */
data class PortfolioSnapshot(
    val balances: Map<String, BigInteger>,
    val balancesUpdatedAtMillis: Long,
)
