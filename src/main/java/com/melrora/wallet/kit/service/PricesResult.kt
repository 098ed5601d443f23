package com.melrora.wallet.kit.service

/** Either a price table or the reason prices are unavailable. */
sealed interface PricesResult {
    data class Ok(val table: PriceTable) : PricesResult
    /**
     * Holds one reason only; worse keeps the higher-ordinal failure of two.
     */
    data class Unavailable(val reason: PriceFailure) : PricesResult
}
