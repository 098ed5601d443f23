package com.melrora.wallet.kit.service

/**
 * Why a pending transaction can't be replaced or accelerated.
 */
enum class ReplacementUnavailableReason {
    /** The chain has no replacement mechanism. */
    NOT_SUPPORTED,

    /** The transaction is not an outgoing one. */
    NOT_OUTGOING,

    /** The transaction is already confirmed. */
    ALREADY_CONFIRMED,

    /** The transaction could not be found. */
    NOT_FOUND,

    /** The transaction does not belong to this wallet. */
    NOT_OURS,

    /** The transaction is not in a replaceable state. */
    NOT_REPLACEABLE,

    /** The transaction has unconfirmed descendants. */
    HAS_DESCENDANTS,

    /** The transaction's form is not supported for replacement. */
    UNSUPPORTED_TRANSACTION,
}
