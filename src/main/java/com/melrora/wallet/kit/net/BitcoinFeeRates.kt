package com.melrora.wallet.kit.net

/**
 * Bitcoin fee rates at three levels: [fastest], [halfHour] and [hour].
 */
data class BitcoinFeeRates(
    val fastest: Long,
    val halfHour: Long,
    val hour: Long,
)
