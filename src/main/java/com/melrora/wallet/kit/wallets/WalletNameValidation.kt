/*
 * The result of validate: the normalized name, or the first failing rule.
 */
package com.melrora.wallet.kit.wallets

sealed interface WalletNameValidation {
    data class Valid(val name: String) : WalletNameValidation
    data class Invalid(val error: WalletNameError) : WalletNameValidation
}
