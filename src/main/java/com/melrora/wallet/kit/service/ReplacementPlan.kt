package com.melrora.wallet.kit.service

import java.math.BigInteger

/** Chain-specific data needed to build a replacement for a pending transaction. */
internal sealed interface ReplacementPlan {
    /** EVM replacement of [original]. */
    class Evm(
        val original: EvmOriginal,
        val gasLimit: BigInteger,
        val own: String,
    ) : ReplacementPlan

    /** Bitcoin replacement of [original], paying change back to [ownScript]. */
    class Bitcoin(
        val original: BitcoinOriginal,
        val ownScript: ByteArray,
    ) : ReplacementPlan
}
