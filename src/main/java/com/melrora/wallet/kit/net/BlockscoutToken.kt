/*
 * Describes a token decoded from JSON, where every field may be missing.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlockscoutToken(
    @SerialName("address_hash") val addressHash: String? = null,
    val address: String? = null,
    val type: String? = null,
) {
    /**
     * Uses address_hash first, else address, and is null when both are absent.
     */
    val contract: String? get() = addressHash ?: address
}
