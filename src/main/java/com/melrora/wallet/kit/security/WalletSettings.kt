package com.melrora.wallet.kit.security

import com.melrora.wallet.kit.format.FiatCurrency

/**
 * The user's persisted wallet preferences.
 */
data class WalletSettings(
    val fiatCurrency: FiatCurrency = FiatCurrency.DEFAULT,
    val autoLock: AutoLock = AutoLock.DEFAULT,
    val appearance: Appearance = Appearance.SYSTEM,
    val dynamicColor: Boolean = false,
    val biometricsEnabled: Boolean = false,
    /** Whether the biometric key has been invalidated. */
    val biometricsInvalidated: Boolean = false,
    /** Whether balances are masked in the user interface. */
    val hideBalances: Boolean = false,
)
