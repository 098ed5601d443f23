package com.melrora.wallet.ui.activity

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network

/** Networks and assets found for an activity filter. */
data class ActivityFilterResults(
    val networks: List<Network>,
    val assets: List<Asset>,
) {
    val isEmpty: Boolean get() = networks.isEmpty() && assets.isEmpty()

    /** The filter when exactly one network or exactly one asset is present, otherwise null. */
    val single: ActivityFilter?
        get() = when {
            // One network plus one asset yields null, as do two networks or two assets.
            networks.size == 1 && assets.isEmpty() -> ActivityFilter.ByNetwork(networks.single().id)
            assets.size == 1 && networks.isEmpty() -> ActivityFilter.ByAsset(assets.single().id)
            else -> null
        }
}
