package com.melrora.wallet.kit.keys

import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.crypto.DerivationPath

/**
 * A set of keys exported in one view: [id] identifies the row, [format] is the
 * hand-over format.
 *
 * Rows instead of networks: the Bitcoin family (BTC/LTC/DOGE) shares one WIF format
 * with different version bytes, the whole EVM family shares one hex key.
 */
enum class PrivateKeyRow(
    val id: String,
    val format: PrivateKeyFormat,
    /** Mainnet WIF version byte — only set with [PrivateKeyFormat.WIF_COMPRESSED]. */
    val wifVersion: Int? = null,
) {
    BITCOIN("bitcoin", PrivateKeyFormat.WIF_COMPRESSED, wifVersion = 0x80),
    LITECOIN("litecoin", PrivateKeyFormat.WIF_COMPRESSED, wifVersion = 0xB0),
    DOGECOIN("dogecoin", PrivateKeyFormat.WIF_COMPRESSED, wifVersion = 0x9E),
    EVM("evm", PrivateKeyFormat.HEX_0X),
    TRON("tron", PrivateKeyFormat.HEX),
    XRP("xrp", PrivateKeyFormat.HEX),
    SOLANA("solana", PrivateKeyFormat.BASE58_KEYPAIR),
    TON("ton", PrivateKeyFormat.HEX),
    ;

    /** Primary network — the one whose [Network.derivationPath] the row exports. */
    val network: Network
        get() = when (this) {
            BITCOIN -> Networks.BITCOIN
            LITECOIN -> Networks.LITECOIN
            DOGECOIN -> Networks.DOGECOIN
            EVM -> Networks.ETHEREUM
            TRON -> Networks.TRON
            XRP -> Networks.XRP
            SOLANA -> Networks.SOLANA
            TON -> Networks.TON
        }

    /** Export paths in order: primary path first, then the network's [Network.alternateDerivationPaths]. */
    val paths: List<DerivationPath>
        get() = listOf(network.derivationPath) + network.alternateDerivationPaths

    val usesEd25519: Boolean get() = network.family.usesEd25519
}
