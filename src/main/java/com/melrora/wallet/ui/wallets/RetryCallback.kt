/*
 * Wraps the view model's retry as a no-argument callback.
 */
package com.melrora.wallet.ui.wallets

internal class RetryCallback(private val viewModel: PrivateKeysViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
