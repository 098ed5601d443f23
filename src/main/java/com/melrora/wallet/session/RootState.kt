package com.melrora.wallet.session

/** Explicit startup/root state. */
sealed interface RootState {
    /**
     * Holds no data; startup stays here until it resolves to one of the other states.
     */
    data object Loading : RootState
    data class Onboarding(
        val start: OnboardingStart,
        /** True when onboarding should surface a "your wallet was removed" notice. */
        val walletRemoved: Boolean = false,
    ) : RootState
    data object Wallet : RootState

    /**
     * Durable storage failed closed.
     *
     * @property keyInvalidated true when the Keystore key itself was invalidated.
     */
    data class StorageFailure(val keyInvalidated: Boolean) : RootState
}
