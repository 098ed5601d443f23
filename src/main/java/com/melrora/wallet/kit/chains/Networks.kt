/*
 * Loads the network table from the shared networks.json once, when the object is first used, and
 * exposes its networks, their native assets in matching order, lookups by id or chain id, and
 * family filters.
 */
package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.data.SharedData

object Networks {
    private val table: List<Pair<Network, NativeAssetInfo>> =
        NetworkTable.parse(SharedData.text("networks.json"))

    /** Native asset of each network, in table order. */
    internal val natives: List<NativeAssetInfo> = table.map { it.second }

    val all: List<Network> = table.map { it.first }

    /**
     * These are declared after all because require reads it during initialization; an id absent
     * from the table throws IllegalStateException and the object fails to load.
     */
    val BITCOIN: Network = require("bitcoin")
    val ETHEREUM: Network = require("ethereum")
    val BSC: Network = require("bsc")
    val POLYGON: Network = require("polygon")
    val BASE: Network = require("base")
    val ARBITRUM: Network = require("arbitrum")
    val TRON: Network = require("tron")
    val XRP: Network = require("xrp")
    val LITECOIN: Network = require("litecoin")
    val DOGECOIN: Network = require("dogecoin")
    val SOLANA: Network = require("solana")
    val TON: Network = require("ton")

    val evm: List<Network> get() = all.filter { it.family == ChainFamily.EVM }

    val tokenNetworks: List<Network> get() = all.filter { it.supportsTokens }

    fun byId(id: String): Network? = all.firstOrNull { it.id == id }

    fun byChainId(chainId: Long): Network? = all.firstOrNull { it.chainId == chainId }

    /**
     * An EVM network yields every EVM network, itself included; any other network yields a
     * one-element list.
     */
    fun sharingAddress(network: Network): List<Network> =
        if (network.family == ChainFamily.EVM) evm else listOf(network)

    private fun require(id: String): Network =
        checkNotNull(all.firstOrNull { it.id == id }) { "networks.json has no $id" }
}
