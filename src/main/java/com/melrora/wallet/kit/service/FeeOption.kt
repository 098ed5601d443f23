package com.melrora.wallet.kit.service

import java.math.BigInteger

/**
 * One priced sending-speed option. [fee] is the budgeted fee in base units, [maxFee] the most it
 * may cost and [maxSendable] the largest amount that can be sent with it. [error] is set when the
 * option could not be priced. [custom] is the customized fee behind this option, null otherwise.
 */
public data class FeeOption(
    val tier: FeeTier,
    val fee: BigInteger,
    val maxFee: BigInteger,
    val etaSeconds: Long,
    val parameters: FeeParameters,
    val maxSendable: BigInteger,
    val error: WalletError? = null,
    val custom: CustomFee? = null,
)
