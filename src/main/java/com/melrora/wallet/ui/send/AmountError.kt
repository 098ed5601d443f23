/*
 * Closed set of send-amount rejection reasons, so an exhaustive when over it needs no else branch.
 */
package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.service.WalletError

sealed interface AmountError {
    data object Empty : AmountError
    data object Invalid : AmountError
    data object NoPrice : AmountError
    data object Zero : AmountError
    data object Insufficient : AmountError

    /** Within the balance, but above the spendable amount. */
    data object Unconfirmed : AmountError
    /**
     * Carries the allowed decimal count: the asset's in ASSET mode, the fiat decimals in FIAT
     * mode.
     */
    data class TooManyDecimals(val decimals: Int) : AmountError
    data class Wallet(val error: WalletError) : AmountError
}
