package com.melrora.wallet.ui.onboarding

import com.melrora.wallet.kit.wallets.WalletInfo

/**
 * Reasons an imported phrase was rejected or could not be added.
 */
sealed interface ImportError {
    /**
     * Every case is a data class or data object, so equal errors compare equal across state
     * emissions.
     */
    data class UnknownWord(val position: Int) : ImportError
    data object Checksum : ImportError
    data class WordCount(val count: Int) : ImportError
    data object Empty : ImportError
    /** This phrase matches an already-added wallet, carried as [wallet]. */
    data class Duplicate(val wallet: WalletInfo) : ImportError
    /** The phrase itself was fine, but persisting it failed; [failure] says why. */
    data class AddFailed(val failure: AddWalletFailure) : ImportError
}
