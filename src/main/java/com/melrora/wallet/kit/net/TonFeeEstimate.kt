/*
 * Holds a TON fee estimate as four separate BigInteger parts, which total adds together.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger

/** Fee estimate split into four components. */
public class TonFeeEstimate(
    public val inForwardFee: BigInteger,
    public val storageFee: BigInteger,
    public val gasFee: BigInteger,
    public val forwardFee: BigInteger,
) {
    /**
     * Recomputed from the four parts on every read rather than stored.
     */
    public val total: BigInteger get() = inForwardFee + storageFee + gasFee + forwardFee
}
