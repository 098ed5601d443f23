/*
 * Reasons WalletNames.validate rejects a name after normalizing it.
 */
package com.melrora.wallet.kit.wallets

enum class WalletNameError { EMPTY, TOO_LONG, INVALID_CHARACTERS }
