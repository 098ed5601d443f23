package com.melrora.wallet.kit.net

/**
 * Result of looking up a transaction on an XRPL node.
 */
sealed interface XrplTxLookup {
    /** The node knows this transaction. */
    data class Found(val validated: Boolean, val result: String?, val ledgerIndex: Long?) : XrplTxLookup

    /** The transaction was not found. */
    data class NotFound(val searchedAll: Boolean) : XrplTxLookup
}
