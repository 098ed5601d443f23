package com.melrora.wallet.kit.service

/**
 * A value a [CustomFee] may set, named on a [CustomFeeIssue].
 */
enum class CustomFeeField {
    /**
     * Each issue names at most one of these, or none.
     */
    FEE_RATE,
    MAX_FEE,
    PRIORITY_FEE,
    GAS_PRICE,
    GAS_LIMIT,
    FEE_LIMIT
}
