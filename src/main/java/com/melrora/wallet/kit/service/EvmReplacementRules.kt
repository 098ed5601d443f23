package com.melrora.wallet.kit.service

import java.math.BigInteger

/** Same-nonce replacement fee policy. */
internal object EvmReplacementRules {
    /** Minimum bump: +10%, rounded up. */
    fun minimumBump(value: BigInteger): BigInteger = ceilDiv(value.multiply(BigInteger.valueOf(11)),
        BigInteger.TEN)

    /** Target tier bump: +12.5%, rounded up. */
    fun tierBump(value: BigInteger): BigInteger = ceilDiv(value.multiply(BigInteger.valueOf(9)),
        BigInteger.valueOf(8))
}
