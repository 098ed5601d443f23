/*
 * Holds one outgoing transfer for TonMessages.internalMessage and checks its limits at
 * construction.
 */
package com.melrora.wallet.kit.ton

import java.math.BigInteger

/** Plain outgoing internal message. */
class TonOutMessage(
    val destination: TonAddress,
    val bounce: Boolean,
    val value: BigInteger,
    val mode: Int,
    val body: Cell = Cell.EMPTY,
) {
    init {
        // Mode is written as 8 bits and value as coins, which rules out negatives.
        require(mode in 0..255)
        require(value.signum() >= 0)
    }

    override fun toString(): String = "TonOutMessage(mode=$mode)"
}
