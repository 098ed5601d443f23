package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.bitcoin.UtxoPolicy
import com.melrora.wallet.kit.service.FeeTier
import java.math.BigInteger

/**
 * Fee and dust policy for a UTXO chain.
 *
 * The derived [policy] is computed lazily and memoized, so it is built once per instance.
 *
 * @property estimateFeeBlocks node estimate targets per [FeeTier].
 * @property changeMin the minimum change amount (see [UtxoPolicy]).
 * @property segwit whether the chain uses segwit; passed on to [UtxoPolicy].
 */
data class UtxoFeePolicy(
    val perKilobyte: Boolean,
    val estimateFeeBlocks: Map<FeeTier, Int>,
    val minFeeRate: Long,
    val maxFeeRate: Long?,
    val dustLimits: Map<String, BigInteger>,
    val changeMin: BigInteger,
    val segwit: Boolean,
) {
    /** Dust policy built from the segwit flag, dust limits and change floor (memoized). */
    val policy: UtxoPolicy by lazy {
        UtxoPolicy.of(segwit, dustLimits, changeMin)
    }

    /** Clamp a raw node feerate to the policy's configured floor/ceiling. */
    fun clamp(rate: Long): Long {
        // The floor is applied before the ceiling. With min 1 and max 500, a rate of 0 gives 1 and
        // 900 gives 500. If min exceeds max, max wins.
        val floored = maxOf(rate, minFeeRate)
        // A null maxFeeRate means there is no ceiling.
        return if (maxFeeRate == null) floored else minOf(floored, maxFeeRate)
    }
}
