package com.melrora.wallet.kit.ton

import com.melrora.wallet.kit.chains.AddressError

/** Result of parsing a TON address shape. */
sealed interface TonAddressParse {
    /**
     * Addresses compare equal across forms. form and bounceable only record how the input was
     * written.
     */
    data class Valid(
        val address: TonAddress,
        val form: TonAddressForm,
        /**
         * Non-null only for user-friendly values; raw has no bounce flag.
         */
        val bounceable: Boolean?,
    ) : TonAddressParse
    data class Invalid(val error: AddressError) : TonAddressParse
}
