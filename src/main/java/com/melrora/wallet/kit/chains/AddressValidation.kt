package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.bitcoin.BitcoinRecipient
import com.melrora.wallet.kit.solana.SolanaRecipient
import com.melrora.wallet.kit.ton.TonRecipient
import com.melrora.wallet.kit.xrp.XrpRecipient

/** Result of validating a recipient address. */
public sealed interface AddressValidation {
    /**
     * All parsed fields default to null. EVM, Tron, Litecoin and Dogecoin have no field of their
     * own, so for them only address is set.
     */
    public data class Valid(
        val address: String,
        /** Parsed recipient for Bitcoin. */
        val bitcoin: BitcoinRecipient? = null,
        /** Parsed recipient for XRP. */
        val xrp: XrpRecipient? = null,
        /** Parsed recipient for Solana. */
        val solana: SolanaRecipient? = null,
        /** Parsed recipient for TON. */
        val ton: TonRecipient? = null,
    ) : AddressValidation

    public data class Invalid(val error: AddressError) : AddressValidation
}
