/*
 * Immutable rename-form state: validation error, saving in progress, and completion.
 */
package com.melrora.wallet.ui.wallets

import com.melrora.wallet.kit.wallets.WalletNameError

data class RenameUiState(
    val error: WalletNameError? = null,
    val saving: Boolean = false,
    val done: Boolean = false,
)
