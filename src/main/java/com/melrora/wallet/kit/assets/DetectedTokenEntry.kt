package com.melrora.wallet.kit.assets

import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import kotlinx.serialization.Serializable

/**
 * A serializable detected-token row: network id, contract, raw balance and the time it was found.
 */
@Serializable
data class DetectedTokenEntry(
    val networkId: String,
    val contract: String,
    val balance: String,
    val foundAtMillis: Long,
) {
    /**
     * Null when networkId is unknown to Networks; key then falls back to the raw
     * "custom:id:contract" form.
     */
    val network: Network? get() = Networks.byId(networkId)
    /** Stable identity for the state map — same derivation as [CustomToken.assetIdFor]. */
    val key: String get() = network?.let { CustomToken.assetIdFor(it, contract) } ?: "custom:$networkId:$contract"
}
