package com.melrora.wallet.ui.addressbook

import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks

/**
 * What an address-book entry covers: one chain, or every EVM chain at once.
 *
 * [key] is a plain [com.melrora.wallet.kit.chains.Network.id] for [Single],
 * or [ALL_EVM_KEY] for [AllEvm].
 */
sealed interface NetworkChoice {
    val key: String

    data class Single(val network: Network) : NetworkChoice {
        override val key: String get() = network.id
    }

    data object AllEvm : NetworkChoice {
        override val key: String = ALL_EVM_KEY
    }

    companion object {
        const val ALL_EVM_KEY = "all_evm"

        /**
         * This is recomputed from Networks.all on every read, so it follows the current list.
         */
        val evmNetworks: List<Network>
            get() = Networks.all.filter { it.family == ChainFamily.EVM }

        /** Every single network, plus [AllEvm] when at least one EVM network exists. */
        fun options(): List<NetworkChoice> =
            Networks.all.map { Single(it) } + if (evmNetworks.isNotEmpty()) listOf(AllEvm) else emptyList()

        /**
         * A null key or an unknown network id yields null rather than a fallback choice.
         */
        fun fromKey(key: String?): NetworkChoice? = when (key) {
            null -> null
            // The all-EVM key resolves to null when no EVM network exists, matching options(),
            // which then omits AllEvm.
            ALL_EVM_KEY -> AllEvm.takeIf { evmNetworks.isNotEmpty() }
            else -> Networks.byId(key)?.let { Single(it) }
        }

        /**
         * The all-EVM flag takes precedence over any stored network. The result is null when the
         * flag is off and no network is set.
         */
        fun of(entry: AddressBookEntry): NetworkChoice? =
            if (entry.allEvmNetworks) AllEvm else entry.network?.let { Single(it) }
    }
}
