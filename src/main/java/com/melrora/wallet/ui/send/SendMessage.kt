/*
 * Sealed set of send events: fee changed, expiry, or a wallet error carrying its cause.
 */
package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.service.WalletError

sealed interface SendMessage {
    data object FeeChanged : SendMessage
    data object Expired : SendMessage
    data class Error(val error: WalletError) : SendMessage
}
