/*
 * Supplies a first wallet's name and numbered names after it.
 */
package com.melrora.wallet.kit.wallets

/** Default-name strategy. */
interface WalletNameDefaults {
    val first: String
    fun numbered(number: Int): String
}
