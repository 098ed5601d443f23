package com.melrora.wallet.ui.components

/** Status of a transaction as shown to the user (see [displayStatus]). */
enum class TxDisplayStatus {
    PENDING,
    CONFIRMED,
    FAILED,
    SPEEDING_UP,
    REPLACED,
    CANCELING,
    CANCELED,
    EXPIRED,
    NOT_SENT,
    RETURNED,
    NOT_FOUND,
}
