package com.melrora.wallet.kit.addressbook

import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks

/**
 * The editor's input. [allEvmNetworks] true makes this a cross-EVM entry; false makes
 * this an exact entry on [network]. Make a cross-EVM draft with [forAllEvmNetworks],
 * which picks an EVM representative for [network].
 */
data class AddressBookDraft(
    val name: String,
    val network: Network,
    /** Raw user input. */
    val address: String,
    val allEvmNetworks: Boolean = false,
    val note: String? = null,
    /** This network's memo/tag, or null for none. */
    val memo: String? = null,
) {
    /**
     * The representative depends on the catalog's order: a reordered Networks.all changes which
     * networkId a new cross-EVM entry stores. Memo is left null, since a memo belongs to one exact
     * network.
     */
    companion object {
        /**
         * A cross-EVM draft. The network is the first EVM network in the catalog;
         * throws [NoSuchElementException] if the catalog has none.
         */
        fun forAllEvmNetworks(
            name: String,
            address: String,
            note: String? = null,
        ) = AddressBookDraft(
            name = name,
            network = Networks.all.first { it.family == ChainFamily.EVM },
            address = address,
            allEvmNetworks = true,
            note = note,
        )
    }
}
