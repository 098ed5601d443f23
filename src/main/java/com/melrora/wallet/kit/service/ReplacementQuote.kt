package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import java.math.BigInteger

/** Context for one quoted replacement. */
class ReplacementQuote internal constructor(
    /** The displaced, still-pending transaction. */
    val original: TxRecord,
    val kind: ReplacementKind,
    val asset: Asset,
    /** The asset the fees are paid in. */
    val feeAsset: Asset,
    val amount: BigInteger,
    val originalFee: BigInteger,
    val originalMaxFee: BigInteger,
    val originalParameters: FeeParameters,
    /** Fee options, one per tier. */
    val options: List<FeeOption>,
    val minimum: FeeOption,
    val market: FeeMarket,
    val fetchedAtMillis: Long,
    /** The chain-specific replacement data. */
    internal val plan: ReplacementPlan,
) {
    /** The option for [tier], else the first option. */
    fun option(tier: FeeTier): FeeOption =
        options.firstOrNull { it.tier == tier } ?: options.first()

    /**
     * Only the kind and asset id are printed. Amounts, fees, market data and the plan, with its
     * own address and script, stay out of the string.
     */
    override fun toString(): String = "ReplacementQuote($kind, ${original.asset.id})"
}
