package com.melrora.wallet.kit.net

import java.math.BigInteger

/**
 * Validated-ledger state reported by an XRPL node.
 */
data class XrplLedgerState(
    val validatedLedgerIndex: Long,
    val baseFee: BigInteger,
    val reserveBase: BigInteger,
    val reserveIncrement: BigInteger,
)
