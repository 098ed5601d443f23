package com.melrora.wallet.kit.service

/** Why a transaction failed. */
enum class TxFailureReason {
    /** Not included before its expiration. */
    EXPIRED,

    /** Never sent to the network. */
    NOT_SENT,

    /** An outgoing token transfer failed on chain. */
    TOKEN_TRANSFER_FAILED,
}
