package com.melrora.wallet.kit.service

/** A caution about a send request. */
enum class SendWarning {
    /**
     * RECIPIENT_NOT_ACTIVATED also exists in SendRule; the two enums are separate types.
     */
    HIGH_FEE,
    OWN_ADDRESS,
    TOKEN_CONTRACT_RECIPIENT,

    /** Destination account is not activated. */
    RECIPIENT_NOT_ACTIVATED,

    /** Recipient has disallowed incoming XRP. */
    RECIPIENT_DISALLOWS_XRP,

    /** Recipient is a program address. */
    RECIPIENT_PROGRAM_ADDRESS,
}
