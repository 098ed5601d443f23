package com.melrora.wallet.ui.wallets

/** The result of a successful deletion decision shown to the user. */
enum class DeleteOutcome {
    DELETED,
    /**
     * Set only when the wallet deleted was the active one at the moment deletion began.
     */
    ACTIVE_CHANGED,
}
