package com.melrora.wallet.session

/**
 * A transient, user-facing acknowledgement that a wallet lifecycle action ran.
 *
 * [walletId] is the scope the notice belongs to — the wallet active after the action.
 */
data class WalletNotice(
    val walletId: String,
    val kind: Kind,
    val name: String,
) {
    /**
     * An added wallet is announced as SWITCHED. No kind is specific to adding.
     */
    enum class Kind { SWITCHED, DELETED, RENAMED }
}
