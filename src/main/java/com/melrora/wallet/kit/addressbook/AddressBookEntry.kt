package com.melrora.wallet.kit.addressbook

import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks

/**
 * A single address-book entry. Immutable: edits produce a new value.
 *
 * The scope split lives in two fields, not one: [networkId] is the network the
 * address is for, while [allEvmNetworks] is the cross-EVM flag. A cross-EVM entry
 * stores an EVM representative in [networkId] and sets the flag, so the same address
 * applies on every EVM network.
 */
data class AddressBookEntry(
    val id: String,
    val name: String,
    /**
     * The network this entry's address is for (a [Networks] id). See [appliesTo] for
     * whether the entry is visible on a given network.
     */
    val networkId: String,
    val address: String,
    /**
     * Cross-EVM flag: true makes this entry visible on every EVM network, as long as
     * [networkId] itself resolves to an EVM network.
     */
    val allEvmNetworks: Boolean = false,
    /** Optional free-form note; null = absent. */
    val note: String? = null,
    /** Unix epoch millis. */
    val createdAtMillis: Long,
    /** Unix epoch millis. */
    val updatedAtMillis: Long,
    /** Optional memo/tag bound to this exact network, or null for none. */
    val memo: String? = null,
) {
    /** Null when the stored network id is unknown to the catalog. */
    val network: Network? get() = Networks.byId(networkId)

    /**
     * Whether this entry is eligible for [target]. Exact entries must match
     * [networkId] exactly; cross-EVM entries apply on any EVM network, provided the
     * entry's own network still resolves to an EVM network.
     */
    fun appliesTo(target: Network): Boolean = when {
        // Checked first, so an exact id match applies whatever the flag is and whether or not the
        // stored id is still in the catalog.
        networkId == target.id -> true
        // If the stored network is unknown (null) or not EVM, this is false. For example, a
        // flagged entry on a non-EVM network stays visible only on that exact id.
        allEvmNetworks && target.family == ChainFamily.EVM ->
            network?.family == ChainFamily.EVM
        else -> false
    }

    // Never print the address or note (privacy); id + network suffice for logs/errors.
    override fun toString(): String = "AddressBookEntry($id, $networkId)"
}
