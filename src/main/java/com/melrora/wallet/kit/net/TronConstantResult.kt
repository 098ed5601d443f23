package com.melrora.wallet.kit.net

/** The result of a constant contract call. */
data class TronConstantResult(
    val energyUsed: Long,
    val energyPenalty: Long,
    val succeeded: Boolean,
)
