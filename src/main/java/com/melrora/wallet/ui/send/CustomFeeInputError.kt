package com.melrora.wallet.ui.send

/** Why a custom-fee field failed strict parsing. */
enum class CustomFeeInputError {
    /**
     * Blank or absent input.
     */
    EMPTY,
    /**
     * Unparseable, or too many decimals.
     */
    INVALID,

    /** A fee-rate value too large to accept. */
    TOO_LARGE,
}
