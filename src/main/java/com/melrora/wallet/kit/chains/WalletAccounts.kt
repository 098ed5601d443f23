package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.crypto.DerivationPath

/**
 * The set of [Account]s the user holds in one wallet, keyed per [Network].
 *
 * Looked up by value-semantic [Network.id] (not identity) so an equal network value resolves to the
 * same account regardless of instance.
 *
 * [alternates] holds accounts derived at other signing paths, which can be swapped in as the
 * primary via [withPath].
 */
class WalletAccounts(
    val accounts: List<Account>,
    val alternates: List<Account> = emptyList(),
) {
    /** The [Account] for a [network]. Throws if the wallet doesn't hold that chain. */
    operator fun get(network: Network): Account =
        accounts.firstOrNull { it.network.id == network.id } ?: error("no account for ${network.id}")

    /** The [Account] for [asset]'s network. */
    fun forAsset(asset: Asset): Account = get(asset.network)

    /**
     * Whether [address] is the address of one of the wallet's primary accounts on [network],
     * compared via [AddressValidator.sameAddress].
     */
    fun owns(network: Network, address: String): Boolean =
        accounts.any {
            // The network id check runs first, so sameAddress only compares addresses held on the
            // queried chain.
            it.network.id == network.id && AddressValidator.sameAddress(network, it.address, address)
        }

    /** The already-derived [Account] at a specific [DerivationPath] for [network] — primary or an
     *  alternate — or null if none matches. */
    fun at(network: Network, path: DerivationPath): Account? =
        (accounts + alternates).firstOrNull { it.network.id == network.id && it.derivationPath == path }

    /** The alternate accounts derived for [network]. */
    fun alternatesOf(network: Network): List<Account> = alternates.filter { it.network.id == network.id }

    /**
     * Re-point [network]'s primary signing path to [path] by swapping it with the matching
     * alternate, returning a new wallet. A no-op when [network] is unknown, [path] is already the
     * primary, or [path] isn't one of its alternates.
     */
    fun withPath(network: Network, path: DerivationPath): WalletAccounts {
        // Only the first account per network counts as primary. With no such account there is
        // nothing to swap.
        val current = accounts.firstOrNull { it.network.id == network.id } ?: return this
        if (current.derivationPath == path) return this
        val target = alternates.firstOrNull { it.network.id == network.id && it.derivationPath == path }
            ?: return this
        // Swaps match by identity (===), so only the exact matched instances are replaced and list
        // order is kept. The old primary moves into alternates, so a later call can swap it back.
        return WalletAccounts(
            accounts = accounts.map { if (it === current) target else it },
            alternates = alternates.map { if (it === target) current else it },
        )
    }
}
