package com.melrora.wallet.kit.service

import java.math.BigInteger

/**
 * A single per-token balance sample during a scan. A failed read is not coerced to zero.
 */
data class BalanceReading(
    val amount: BigInteger?,
    val frozen: Boolean = false,
    val error: WalletError? = null
)
