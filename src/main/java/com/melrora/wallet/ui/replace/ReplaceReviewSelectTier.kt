package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.service.FeeTier

/**
 * Passes the tier through unchanged; any checking happens in selectTier.
 */
private class ReplaceReviewSelectTier(private val receiver: ReplaceViewModel) : (FeeTier) -> Unit {
    override fun invoke(tier: FeeTier) = receiver.selectTier(tier)
}
