package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable

/** Mempool fee estimates. */
@Serializable
internal data class MempoolFees(
    val fastestFee: Long,
    val halfHourFee: Long,
    val hourFee: Long,
)
