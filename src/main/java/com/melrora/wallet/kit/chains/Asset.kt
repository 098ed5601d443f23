package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.net.PriceConfig
import com.melrora.wallet.kit.ton.TonAddress

/**
 * A concrete asset on a concrete network: either a chain's native coin or a token.
 */
data class Asset(
    val id: String,
    val symbol: String,
    val name: String,
    val network: Network,
    val kind: AssetKind,
    val decimals: Int,
    val contract: String?,
    val coinGeckoId: String?,
    val iconKey: String?,
    val tokenStandard: String? = null,
    val source: AssetSource = if (kind == AssetKind.NATIVE) AssetSource.NATIVE else AssetSource.CATALOG,
    val logoPath: String? = null,
    val tags: Set<String> = emptySet(),
    val rank: Int = 0,
    val aliases: List<String> = emptyList(),
    val tokenProgram: String? = null,
) {
    val isToken: Boolean get() = kind == AssetKind.TOKEN
    val isCustom: Boolean get() = source == AssetSource.CUSTOM

    /** The key used to look up this asset's price: [coinGeckoId] if set, otherwise a per-chain contract key. */
    val priceKey: String? get() = coinGeckoId ?: contract?.let { PriceConfig.DEFAULT.contractKey(network, it) }

    /**
     * Only the id is printed.
     */
    override fun toString(): String = "Asset($id)"

    companion object {
        fun contractKey(network: Network, contract: String): String = when (network.family) {
            // EVM hex addresses are case-insensitive, so mixed-case checksummed input maps to the
            // same key.
            ChainFamily.EVM -> contract.trim().lowercase()
            // TON addresses have several textual forms; parseable ones become the bounceable form
            // so they compare equal, and anything else is kept trimmed.
            ChainFamily.TON -> TonAddress.parseOrNull(contract)?.bounceable ?: contract.trim()
            else -> contract.trim()
        }
    }
}
