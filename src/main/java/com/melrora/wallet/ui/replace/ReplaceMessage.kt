/*
 * Closed set of three message kinds, so a `when` over it can be exhaustive without an else branch.
 */
package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.service.WalletError

/** User-facing replace message. */
sealed interface ReplaceMessage {
    data object FeeChanged : ReplaceMessage

    data object Insufficient : ReplaceMessage
    /**
     * Only case that carries data, the wrapped WalletError.
     */
    data class Error(
        val error: WalletError,
    ) : ReplaceMessage
}
