/*
 * Exposes the view model's showKeys as a no-argument callback object.
 */
package com.melrora.wallet.ui.wallets

internal class ShowKeysCallback(private val viewModel: PrivateKeysViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showKeys()
    }
}
