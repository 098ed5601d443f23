package com.melrora.wallet.kit.wallets

/** Outcome of deleting a wallet. */
sealed interface DeleteWalletResult {

    /**
     * @param removed the wallet that was deleted.
     * @param active the active wallet afterwards, or `null` if none.
     */
    data class Deleted(
        val removed: WalletInfo,
        val active: WalletInfo?,
    ) : DeleteWalletResult

    /**
     * Nothing was removed because no matching wallet exists.
     */
    data object NotFound : DeleteWalletResult
}
