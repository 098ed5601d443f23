package com.melrora.wallet.kit.net

import java.math.BigInteger

/** Tron account: native balance plus the TRC-20 holdings map (contract → raw amount). */
public data class TronAccount(
    public val balance: BigInteger,
    public val trc20: Map<String, BigInteger>,
)
