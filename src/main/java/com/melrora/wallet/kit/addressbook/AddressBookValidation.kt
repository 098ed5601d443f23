package com.melrora.wallet.kit.addressbook

import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.Network

/**
 * The result of validating an address-book entry.
 *
 * [Valid] carries the fields to save: [name][Valid.name], [network][Valid.network],
 * [address][Valid.address], the [allEvmNetworks][Valid.allEvmNetworks] flag, the
 * optional note and memo.
 *
 * [Invalid] carries the [errors][Invalid.errors] and, where known, the address
 * error, the network the address was detected as, and a duplicate entry.
 */
sealed interface AddressBookValidation {

    /**
     * memo defaults to null, so callers without a memo can omit it; note has no default and must
     * always be passed.
     */
    data class Valid(
        val name: String,
        val network: Network,
        val address: String,
        val allEvmNetworks: Boolean,
        val note: String?,
        val memo: String? = null,
    ) : AddressBookValidation

    /**
     * errors is a set, so each error kind appears at most once; the other fields stay null when
     * unknown.
     */
    data class Invalid(
        val errors: Set<AddressBookError>,
        val addressError: AddressError? = null,
        val detectedNetwork: Network? = null,
        val duplicate: AddressBookEntry? = null,
    ) : AddressBookValidation
}
