package com.melrora.wallet.session

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.service.WalletError
import java.math.BigDecimal
import java.math.BigInteger

/** One asset's balance together with its price, fiat value and any error reported for it. */
data class Holding(
    val asset: Asset,
    val amount: BigInteger?,
    val error: WalletError?,
    val price: BigDecimal?,
    val fiatValue: BigDecimal?,
    /** 24h change as a percent. */
    val change24hPercent: BigDecimal?,
    /** The user froze this chain. */
    val frozen: Boolean = false,
)
