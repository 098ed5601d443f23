package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.bitcoin.BitcoinAddress
import com.melrora.wallet.kit.bitcoin.UtxoAddressFormat
import com.melrora.wallet.kit.crypto.DerivationPath
import com.melrora.wallet.kit.crypto.ExtendedPrivateKey
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.crypto.Slip10Key
import com.melrora.wallet.kit.ethereum.EthereumAddress
import com.melrora.wallet.kit.solana.SolanaAddress
import com.melrora.wallet.kit.ton.TonWalletVersion
import com.melrora.wallet.kit.ton.TonWallets
import com.melrora.wallet.kit.tron.TronAddress
import com.melrora.wallet.kit.xrp.XrpAddress

/**
 * Derives per-network accounts from a mnemonic: the key follows the
 * network's derivation path and the address is the network's canonical
 * format. Seeds, master keys and child keys are wiped after use.
 */
public object AccountDerivation {

    /** Derives the default account for each of [networks] from [mnemonic]. */
    public fun deriveAccounts(
        mnemonic: Mnemonic,
        networks: List<Network> = Networks.all,
    ): WalletAccounts {
        // The seed is zeroed even if derivation throws.
        val seed = mnemonic.seed()
        try {
            return deriveAccounts(seed, networks)
        } finally {
            seed.fill(0)
        }
    }

    /** Like [deriveAccounts] but from a raw BIP-39 seed. */
    public fun deriveAccounts(
        seed: ByteArray,
        networks: List<Network> = Networks.all,
    ): WalletAccounts {
        val master = ExtendedPrivateKey.fromSeed(seed)
        // The SLIP-10 master is built only when some requested network uses ed25519. Otherwise it
        // stays null.
        val edMaster = if (networks.any { it.family.usesEd25519 }) Slip10Key.fromSeed(seed) else null
        try {
            val derived = networks.map { network ->
                deriveAccount(edMaster, master, network, network.derivationPath)
            }
            // Alternates come after all default accounts. A network with no alternate paths adds
            // nothing here.
            val alternates = networks.flatMap { network ->
                network.alternateDerivationPaths.map { path ->
                    deriveAccount(edMaster, master, network, path)
                }
            }
            return WalletAccounts(derived, alternates)
        } finally {
            // Both masters are wiped on success and on failure.
            master.wipe()
            edMaster?.wipe()
        }
    }

    private fun deriveAccount(
        edMaster: Slip10Key?,
        master: ExtendedPrivateKey,
        network: Network,
        path: DerivationPath,
    ): Account = if (network.family.usesEd25519) {
        // This is non-null because deriveAccounts builds edMaster whenever any network in the list
        // uses ed25519.
        val key = edMaster!!.derive(path)
        try {
            Account(
                network,
                ed25519Address(network, key.publicKey),
                key.publicKey,
                derivationPath = path,
            )
        } finally {
            // The child key is wiped even when address encoding throws.
            key.wipe()
        }
    } else {
        val key = master.derive(path)
        try {
            Account(
                network,
                address(network, key.publicKey),
                key.publicKey,
                derivationPath = path,
            )
        } finally {
            // The child key is wiped even when address encoding throws.
            key.wipe()
        }
    }

    /** Address for a compressed SEC1 public key in [network]'s canonical format. */
    public fun address(network: Network, compressedPublicKey: ByteArray): String = when (network.family) {
        ChainFamily.BITCOIN -> BitcoinAddress.p2wpkh(compressedPublicKey)
        ChainFamily.EVM -> EthereumAddress.fromPublicKey(compressedPublicKey)
        ChainFamily.TRON -> TronAddress.fromPublicKey(compressedPublicKey)
        ChainFamily.XRP -> XrpAddress.fromPublicKey(compressedPublicKey)
        ChainFamily.LITECOIN -> UtxoAddressFormat.LITECOIN.p2wpkh(compressedPublicKey)
        ChainFamily.DOGECOIN -> UtxoAddressFormat.DOGECOIN.p2pkh(compressedPublicKey)
        // For these families the key passed in is an ed25519 public key, despite the parameter
        // name.
        ChainFamily.SOLANA, ChainFamily.TON -> ed25519Address(network, compressedPublicKey)
    }

    /**
     * Address for an ed25519 family ([ChainFamily.SOLANA] or [ChainFamily.TON]).
     * TON addresses are those of a V4R2 wallet in non-bounceable form.
     */
    public fun ed25519Address(network: Network, publicKey: ByteArray): String = when (network.family) {
        ChainFamily.SOLANA -> SolanaAddress.encode(publicKey)
        // TON gets a V4R2 wallet address in non-bounceable form, so a different wallet version
        // yields a different address.
        ChainFamily.TON -> TonWallets.address(TonWalletVersion.V4R2, publicKey).nonBounceable
        else -> error("${network.id} does not use ed25519")
    }

    /**
     * Gives [block] the private key of [network]'s account at [path].
     * The derived key lives in a buffer that this function zeroes on return.
     */
    public fun <T> withPrivateKey(
        mnemonic: Mnemonic,
        network: Network,
        path: DerivationPath = network.derivationPath,
        block: (ByteArray) -> T,
    ): T {
        val seed = mnemonic.seed()
        // Each secret is cleared as soon as the next step no longer needs it: the seed after the
        // master is built, the master after the child is derived.
        val privateKey = if (network.family.usesEd25519) {
            val master = Slip10Key.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            child.privateKey.also { child.wipe() }
        } else {
            val master = ExtendedPrivateKey.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            child.privateKey.also { child.wipe() }
        }
        try {
            // This throws before block runs if an ed25519 key is not 32 bytes or a secp256k1 key
            // is invalid. The finally still zeroes the key.
            check(
                if (network.family.usesEd25519) privateKey.size == 32
                else Secp256k1.isValidPrivateKey(privateKey),
            )
            // block must not keep the array, because it is zeroed once block returns or throws.
            return block(privateKey)
        } finally {
            privateKey.fill(0)
        }
    }
}
