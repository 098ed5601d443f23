package com.melrora.wallet.kit.service

/** Fee rates, one per urgency tier. */
class UtxoRates(val fast: Long, val normal: Long, val slow: Long) {
    /**
     * No else branch, so a new FeeTier must be mapped here before this compiles.
     */
    fun rate(tier: FeeTier): Long = when (tier) {
        FeeTier.FAST -> fast
        FeeTier.NORMAL -> normal
        FeeTier.SLOW -> slow
    }
}
