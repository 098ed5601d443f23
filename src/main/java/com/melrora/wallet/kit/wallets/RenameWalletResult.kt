package com.melrora.wallet.kit.wallets

/** Outcome of renaming a wallet. */
sealed interface RenameWalletResult {

    /** The wallet was renamed; [wallet] is its updated state. */
    data class Renamed(val wallet: WalletInfo) : RenameWalletResult

    /** The entered name was rejected. */
    data class InvalidName(val error: WalletNameError) : RenameWalletResult

    /**
     * No matching wallet exists, so nothing was renamed.
     */
    data object NotFound : RenameWalletResult
}
