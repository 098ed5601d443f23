package com.melrora.wallet.kit.service

import java.math.BigInteger

/**
 * The fee budget for one priced EVM tier. [maxFee]/[expectedFee] are absolute base units
 * (`gas × price`).
 */
public sealed interface GasFees {
    /** The absolute max deduction (base units). */
    public val maxFee: BigInteger

    /** The max units of gas. */
    public val gasLimit: BigInteger

    /**
     * The expected fee (base units) for the given base fee. EIP-1559 takes the effective gas price
     * times `gasLimit`; a legacy quote's [expectedFee] equals its [maxFee].
     */
    public fun expectedFee(baseFee: BigInteger): BigInteger

    /** An EIP-1559-style quote (max fee cap + priority fee). */
    public class Eip1559(
        override val gasLimit: BigInteger,
        public val maxFeePerGas: BigInteger,
        public val priority: BigInteger,
    ) : GasFees {
        /**
         * This is the worst case, with all gas at the cap. For example, gasLimit 21,000 ×
         * maxFeePerGas 50 gives 1,050,000.
         */
        override val maxFee: BigInteger get() = gasLimit.multiply(maxFeePerGas)
        override fun expectedFee(baseFee: BigInteger): BigInteger =
            gasLimit.multiply(evmEffectiveGasPrice(baseFee, priority, maxFeePerGas))
    }

    /** A legacy quote with a single gas price: the deduction and its expectation are the same. */
    public class Legacy(
        override val gasLimit: BigInteger,
        public val gasPrice: BigInteger,
    ) : GasFees {
        override val maxFee: BigInteger get() = gasLimit.multiply(gasPrice)
        /**
         * baseFee is ignored because a legacy price is paid as quoted, so the expected fee equals
         * the max.
         */
        override fun expectedFee(baseFee: BigInteger): BigInteger = maxFee
    }
}
