package com.melrora.wallet.kit.service

/**
 * A price table together with the outcome and time of the last refresh.
 */
data class PriceStatus(
    val table: PriceTable,
    /** The last refresh failed outright. */
    val failed: Boolean,
    val failure: PriceFailure?,
    val updatedAtMillis: Long?,
)
