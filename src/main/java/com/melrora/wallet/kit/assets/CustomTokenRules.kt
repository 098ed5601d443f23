/*
 * Turns a user-entered contract address into a CustomTokenInput verdict for one network. The
 * checks run in a fixed order: network support, blank input, address syntax, ownership by the
 * wallet, presence in the built-in catalog, then duplication among custom assets. The first check
 * that fails decides the result. For an address that is invalid on this network, networks of other
 * families are tried so the error can name a likely network.
 */
package com.melrora.wallet.kit.assets

import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.chains.WalletAccounts

/**
 * Validation of a custom-token contract address: checks the address for the network, then the
 * own-address, catalog and already-added rules.
 */
object CustomTokenRules {

    fun validate(
        network: Network,
        input: String,
        accounts: WalletAccounts?,
        customAssets: List<Asset>,
    ): CustomTokenInput {
        val trimmed = input.trim()
        // Network support is checked before emptiness, so an unsupported network reports
        // UNSUPPORTED_NETWORK even for blank input.
        if (network.tokenStandard == null) {
            return CustomTokenInput.Invalid(CustomTokenInputError.UNSUPPORTED_NETWORK)
        }
        if (trimmed.isEmpty()) return CustomTokenInput.Invalid(CustomTokenInputError.EMPTY)

        return when (val addr = AddressValidator.validate(network, trimmed)) {
            is AddressValidation.Valid -> {
                // TON addresses are compared in their bounceable form.
                val canonical = addr.ton?.address?.bounceable ?: addr.address
                when {
                    // If the owns lookup throws, the address is treated as not owned and
                    // validation continues.
                    accounts != null && runCatching { accounts.owns(network, canonical) }.getOrDefault(false) ->
                        CustomTokenInput.Invalid(CustomTokenInputError.OWN_ADDRESS)
                    else -> {
                        val catalog = Assets.catalogToken(network, canonical)
                        if (catalog != null) {
                            CustomTokenInput.Invalid(CustomTokenInputError.IN_CATALOG, null, catalog)
                        } else {
                            // Both sides go through contractKey with the target network, and only
                            // assets with the same network id are compared, so equivalent
                            // spellings of one contract count as duplicates.
                            val key = Asset.contractKey(network, canonical)
                            val dup = customAssets.firstOrNull {
                                it.network.id == network.id && it.contract != null &&
                                        Asset.contractKey(network, it.contract) == key
                            }
                            if (dup != null) {
                                CustomTokenInput.Invalid(CustomTokenInputError.ALREADY_ADDED, null, dup)
                            } else {
                                CustomTokenInput.Valid(network, canonical)
                            }
                        }
                    }
                }
            }
            is AddressValidation.Invalid -> {
                // Not valid for this network — but is it a valid address for a network of another family?
                val other = Networks.all.firstOrNull {
                    // Only networks of a different family are tried, and the first match in
                    // Networks.all order wins. An address that fails on a same-family network ends
                    // as INVALID_ADDRESS.
                    it.family != network.family && AddressValidator.validate(it, trimmed) is AddressValidation.Valid
                }
                if (other != null) {
                    CustomTokenInput.Invalid(CustomTokenInputError.OTHER_NETWORK, other)
                } else {
                    CustomTokenInput.Invalid(CustomTokenInputError.INVALID_ADDRESS)
                }
            }
        }
    }
}
