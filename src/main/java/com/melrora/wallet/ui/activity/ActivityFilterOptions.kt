/*
 * Resolves an id back to its network or asset by a linear search; both lists default to empty, so
 * lookups then return null.
 */
package com.melrora.wallet.ui.activity

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network

/** Networks and assets offered as activity filters. */
data class ActivityFilterOptions(
    val networks: List<Network> = emptyList(),
    val assets: List<Asset> = emptyList(),
) {
    /**
     * Returns the first network whose id matches, so with duplicate ids the earliest entry wins;
     * null when none matches.
     */
    fun network(id: String): Network? = networks.find { it.id == id }
    /**
     * Same first-match rule as network lookup.
     */
    fun asset(id: String): Asset? = assets.find { it.id == id }
}
