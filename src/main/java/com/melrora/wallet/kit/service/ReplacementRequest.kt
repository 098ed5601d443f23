package com.melrora.wallet.kit.service

/**
 * Request to replace a pending transaction.
 *
 * @property customFee an optional explicit fee override (see [CustomFee]). Replacement custom fees are
 *   held to the replacement minimums on top of the generic fee rules.
 */
data class ReplacementRequest(
    val original: TxRecord,
    val kind: ReplacementKind,
    val tier: FeeTier = FeeTier.FAST,
    val customFee: CustomFee? = null,
)
