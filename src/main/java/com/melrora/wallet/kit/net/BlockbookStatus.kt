package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a key is absent.
 */
@Serializable
internal data class BlockbookStatus(
    val blockbook: Info? = null,
) {
    /**
     * An absent inSync reads as false, and an absent coin or bestHeight reads as null.
     */
    @Serializable
    data class Info(
        val coin: String? = null,
        val inSync: Boolean = false,
        val bestHeight: Long? = null,
    )
}
