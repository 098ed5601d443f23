package com.melrora.wallet.kit.chains

/**
 * Sealed, so a when over these variants must cover every case.
 */
sealed interface L1DataFee {
    data object None : L1DataFee
    data object IncludedInGasEstimate : L1DataFee
    /** L1 data fee taken from an OP-Stack gas price oracle. */
    data class OpStack(
        val gasPriceOracle: String,
        val selectorHex: String,
        val reserveMultiplierPercent: Int
    ) : L1DataFee
}
