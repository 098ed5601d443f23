package com.melrora.wallet.ui.onboarding

/** Why adding a generated wallet failed. */
sealed interface AddWalletFailure {
    /**
     * A wallet limit blocked the add; Failed covers every other cause.
     */
    data object LimitReached : AddWalletFailure
    data object Failed : AddWalletFailure
}
