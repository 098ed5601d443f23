package com.melrora.wallet.kit.tron

enum class TronVerificationError {
    /**
     * rawDataHex does not hash to txId, or either string is unusable.
     */
    TXID_MISMATCH,

    /** `raw_data`, or the contract's payload, could not be decoded. */
    MALFORMED,

    /** Not exactly one contract in `raw_data`. */
    CONTRACT_COUNT,

    CONTRACT_TYPE,

    TYPE_URL,

    /** Non-zero contract `permission_id`. */
    PERMISSION,

    /**
     * The intent owner is undecodable or differs from the contract's owner address.
     */
    OWNER,

    RECIPIENT,

    AMOUNT,

    TOKEN_CONTRACT,

    /** Trigger data differs from the intent's and is not a `transfer(address,uint256)` call. */
    CALL_DATA,

    /** `call_value`/`call_token_value`/`token_id` is non-zero on a TRC-20 transfer. */
    CALL_VALUE,

    /** TRC-20 `fee_limit` differs from the intent's, or native TRX `fee_limit` is non-zero. */
    FEE_LIMIT,

    /**
     * `expiration` is at or before now.
     */
    EXPIRED,

    /** `expiration` is 24 hours or more ahead of now. */
    EXPIRATION_TOO_FAR,

    /** `raw_data` carries non-empty data, auths or scripts. */
    UNEXPECTED_FIELDS,
}
