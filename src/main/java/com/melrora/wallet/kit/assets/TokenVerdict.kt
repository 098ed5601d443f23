package com.melrora.wallet.kit.assets

/** Outcome of importing a custom token. */
sealed interface TokenVerdict {

    /**
     * The token is acceptable for import.
     *
     * @property name contract-reported name, or the synthesized fallback
     * @property nameFromSymbol `true` when [name] is the symbol-based fallback
     * @property symbol contract-reported symbol
     * @property decimals contract-reported decimals
     * @property nameError why the contract name could not be used, `null` when it could
     */
    data class Ok(
        val name: String,
        val nameFromSymbol: Boolean,
        val symbol: String,
        val decimals: Int,
        val nameError: TextError? = null,
    ) : TokenVerdict

    /**
     * The token is not acceptable.
     *
     * @property error machine-readable reason
     * @property reason human-readable detail
     * @property decimals decimals the faulty contract reported, `null` when it could not be read
     */
    data class Rejected(
        val error: TokenRejection,
        val reason: String,
        val decimals: Int? = null,
    ) : TokenVerdict
}
