package com.melrora.wallet.ui.addressbook

/**
 * Hands a recipient's remembered memo forward to a later send-setup. One-shot: consumed
 * only by a send-setup for the same network and the exact recipient it was offered for.
 */
object AddressBookMemoPrefill {

    /**
     * Single slot (networkId, address, memo); each offer replaces the previous one.
     */
    private var pending: Triple<String, String, String>? = null

    /** Stash [memo] for an exact ([networkId], [address]) — cleared with no address or memo. */
    fun offer(networkId: String, address: String?, memo: String?) {
        // An empty memo counts as none.
        pending = if (address != null && !memo.isNullOrEmpty()) Triple(networkId, address, memo) else null
    }

    /** A stashed memo's text for exactly ([networkId], [address]); either way the slot is spent. */
    fun take(networkId: String?, address: String?): String? {
        val offered = pending ?: return null
        // Cleared before matching, so a mismatched take also discards it.
        pending = null
        return offered.takeIf { it.first == networkId && it.second == address }?.third
    }
}
