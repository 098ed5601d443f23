/*
 * Holds a receipt's block, success flag, gas used and optional gas price.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger

data class EthereumReceipt(
    val blockNumber: BigInteger?,
    val success: Boolean,
    val gasUsed: BigInteger,
    val effectiveGasPrice: BigInteger?,
)
