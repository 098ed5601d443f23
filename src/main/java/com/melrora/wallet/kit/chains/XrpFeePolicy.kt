package com.melrora.wallet.kit.chains

import java.math.BigInteger

/**
 * Per-chain (XRP) fee policy: the fee cushion percentage and the hard fee cap in drops.
 *
 * @property lastLedgerOffset how many ledgers past the current one an XRP transaction is valid.
 */
data class XrpFeePolicy(
    val cushionPercent: Int,
    val maxFeeDrops: BigInteger,
    val lastLedgerOffset: Int,
)
