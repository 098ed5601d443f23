package com.melrora.wallet.kit.net

import kotlin.math.max

/**
 * The bandwidth / energy buckets of a Tron account.
 */
data class TronAccountResource(
    val freeNetLimit: Long,
    val freeNetUsed: Long,
    val netLimit: Long,
    val netUsed: Long,
    val energyLimit: Long,
    val energyUsed: Long,
) {
    /** Energy the account has free right now. */
    val availableEnergy: Long get() = max(0L, energyLimit - energyUsed)

    /** Whether the remaining staked or daily-free bandwidth can carry [bytes]. */
    fun coversBandwidth(bytes: Long): Boolean =
        max(0L, netLimit - netUsed) >= bytes || max(0L, freeNetLimit - freeNetUsed) >= bytes
}
