/*
 * Holds per-tier percentiles and bounds for a Solana compute-unit price; clamp turns 5 into 10
 * under bounds 10..500.
 */
package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.service.FeeTier

data class SolanaFeePolicy(
    val percentiles: Map<FeeTier, Int>,
    val minMicroLamportsPerCu: Long,
    val maxMicroLamportsPerCu: Long,
    val computeUnitMarginPercent: Int,
) {
    fun clamp(price: Long) = price.coerceIn(minMicroLamportsPerCu, maxMicroLamportsPerCu)
}
