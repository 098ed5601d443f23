/*
 * Pairs a fee tier with the percentage that EvmFeePolicy looks up for it.
 */
package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.service.FeeTier

data class EvmFeeTier(
    val tier: FeeTier,
    val multiplierPercent: Int,
)
