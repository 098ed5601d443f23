package com.melrora.wallet.kit.assets

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.AssetKind
import com.melrora.wallet.kit.chains.AssetSource
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import kotlinx.serialization.Serializable

/**
 * Un token personalizado que el usuario agregó manualmente por su contrato, para una red soportada.
 *
 * Su [assetId] se deriva de la red y el contrato.
 */
@Serializable
data class CustomToken(
    val networkId: String,
    val contract: String,
    val symbol: String,
    val name: String,
    val decimals: Int,
    val addedAtMillis: Long,
    /** Id de CoinGecko del token, si se conoce. */
    val coinGeckoId: String? = null,
    /** Token program del mint, si la red lo usa. */
    val tokenProgram: String? = null,
) {
    /** Id del activo; si la red no es soportada, se arma con el contrato tal cual. */
    val assetId: String
        get() {
            val net = Networks.byId(networkId)
            // Unsupported networks fall back to the contract exactly as typed, not to
            // Asset.contractKey, so this id matches the assetIdFor form only when that key equals
            // the raw contract.
            return if (net != null) assetIdFor(net, contract) else "custom:$networkId:$contract"
        }

    /** Representación como activo de catálogo; null si la red ya no es soportada. */
    fun toAsset(): Asset? {
        // Callers must handle a token whose network has been removed; it yields no catalog asset.
        val net = Networks.byId(networkId) ?: return null
        return Asset(
            id = assetIdFor(net, contract),
            symbol = symbol,
            name = name,
            network = net,
            kind = AssetKind.TOKEN,
            decimals = decimals,
            contract = contract,
            coinGeckoId = coinGeckoId,
            null,
            tokenStandard = net.tokenStandard,
            source = AssetSource.CUSTOM,
            tokenProgram = tokenProgram,
        )
    }

    companion object {
        /**
         * Shared by assetId and toAsset, so for a supported network both produce the same id,
         * shaped "custom:<network id>:<contract key>".
         */
        fun assetIdFor(network: Network, contract: String): String =
            "custom:${network.id}:${Asset.contractKey(network, contract)}"
    }
}
