/*
 * Forwards each acknowledgement Boolean from a callback to the view model's setter.
 */
package com.melrora.wallet.ui.wallets

internal class AcknowledgedCallback(private val viewModel: PrivateKeysViewModel) : (Boolean) -> Unit {
    override fun invoke(acknowledged: Boolean) {
        viewModel.setAcknowledged(acknowledged)
    }
}
