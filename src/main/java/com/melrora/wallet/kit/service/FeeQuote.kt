package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import java.math.BigInteger

/**
 * A priced fee quote for one asset. [options] must not be empty, because [option] ends in
 * `first()`, which throws on an empty list.
 */
public data class FeeQuote(
    val asset: Asset,
    val feeAsset: Asset,
    val options: List<FeeOption>,
    val fetchedAtMillis: Long,
    val spendableBalance: BigInteger? = null,
    /** The fee market the tier prices were derived from, if any. */
    val market: FeeMarket? = null,
) {
    /** The pick for one tier, falling back to `.normal` then the first option. */
    public fun option(tier: FeeTier): FeeOption =
        options.firstOrNull { it.tier == tier } ?: options.firstOrNull { it.tier == FeeTier.NORMAL } ?: options.first()

    /** Whether the chain offers a real tier choice (false = a single option). */
    public val isTiered: Boolean get() = options.size > 1
}
