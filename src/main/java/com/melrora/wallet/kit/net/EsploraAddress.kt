package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The subset of an Esplora `GET /address/{address}` response the wallet engine consumes:
 * confirmed and unconfirmed activity.
 *
 * Absent stats fall back to empty stats.
 */
@Serializable
internal data class EsploraAddress(
    val address: String,
    @SerialName("chain_stats") val chainStats: EsploraStats = EsploraStats(),
    @SerialName("mempool_stats") val mempoolStats: EsploraStats = EsploraStats(),
) {
    /** Confirmed plus unconfirmed balance. */
    val balance: BigInteger
        get() =
            chainStats.fundedTxoSum
                .subtract(chainStats.spentTxoSum)
                .add(mempoolStats.fundedTxoSum)
                .subtract(mempoolStats.spentTxoSum)
}
