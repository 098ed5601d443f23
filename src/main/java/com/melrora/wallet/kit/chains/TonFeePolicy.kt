package com.melrora.wallet.kit.chains

import java.math.BigInteger

/** TON jetton transfer fee settings. */
data class TonFeePolicy(
    val forwardFeeReserve: BigInteger,
    val jettonTransferTon: BigInteger,
    val jettonForwardTon: BigInteger,
    val validForSeconds: Long,
)
