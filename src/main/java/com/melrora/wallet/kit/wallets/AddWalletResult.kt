package com.melrora.wallet.kit.wallets

/** Outcome of adding a wallet. */
sealed interface AddWalletResult {

    /** The wallet was added. */
    data class Added(val wallet: WalletInfo) : AddWalletResult

    /** The entered name was rejected. */
    data class InvalidName(val error: WalletNameError) : AddWalletResult

    /** The wallet limit is reached. */
    data object LimitReached : AddWalletResult

    /** A matching wallet already exists as [existing]. */
    data class Duplicate(val existing: WalletInfo) : AddWalletResult
}
