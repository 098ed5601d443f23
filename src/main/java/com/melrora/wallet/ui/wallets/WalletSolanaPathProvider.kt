/*
 * Reads solanaPath from the current wallets state on every call, giving null when byId finds no
 * wallet.
 */
package com.melrora.wallet.ui.wallets

import com.melrora.wallet.AppContainer

internal class WalletSolanaPathProvider(
    private val container: AppContainer,
    private val walletId: String,
) : () -> String? {
    override fun invoke(): String? =
        container.wallets.state.value.byId(walletId)?.solanaPath
}
