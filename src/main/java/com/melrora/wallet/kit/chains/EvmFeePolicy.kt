/*
 * Bundles EVM fee settings with defaults; the tiers list maps each fee tier to a percentage, and
 * three priority-fee fields yield a custom floor.
 */
package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.service.FeeTier
import java.math.BigInteger

data class EvmFeePolicy(
    val transactionType: EvmTransactionType = EvmTransactionType.EIP1559,
    val minPriorityFeePerGas: BigInteger = BigInteger.ZERO,
    val minGasPrice: BigInteger = BigInteger.ONE,
    val tierMinPriorityFeePerGas: BigInteger = BigInteger.valueOf(100_000_000L),
    val fixedPriorityFeePerGas: BigInteger? = null,
    val tiers: List<EvmFeeTier> = DEFAULT_TIERS,
    val maxFeeBaseFeeMultiplier: Int = 2,
    val nativeTransferGasLimit: BigInteger? = BigInteger.valueOf(21_000L),
    val estimateMultiplierPercent: Int = 120,
    val l1DataFee: L1DataFee = L1DataFee.None,
) {
    /**
     * The first matching entry wins; with the defaults NORMAL gives 125, and a tier missing from
     * the list gives 100.
     */
    fun multiplierPercent(tier: FeeTier): Int =
        tiers.firstOrNull { it.tier == tier }?.multiplierPercent ?: 100

    /**
     * A fixed fee overrides both floors; otherwise the defaults give max(100_000_000, 0), which is
     * 100_000_000.
     */
    val customMinPriorityFeePerGas: BigInteger
        get() = fixedPriorityFeePerGas ?: tierMinPriorityFeePerGas.max(minPriorityFeePerGas)

    companion object {
        val DEFAULT_TIERS: List<EvmFeeTier> = listOf(
            EvmFeeTier(FeeTier.SLOW, 100),
            EvmFeeTier(FeeTier.NORMAL, 125),
            EvmFeeTier(FeeTier.FAST, 150),
        )
    }
}
