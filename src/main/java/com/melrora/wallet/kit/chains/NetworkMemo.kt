package com.melrora.wallet.kit.chains

/**
 * How a chain's send accepts a memo.
 */
sealed interface NetworkMemo {
    /**
     * maxBytes caps the comment size in bytes, not characters.
     */
    data class Comment(val maxBytes: Int) : NetworkMemo

    data object DestinationTag : NetworkMemo
}
