/*
 * Forwards each row it receives to the view model's toggleRevealed, as a one-argument callback.
 */
package com.melrora.wallet.ui.wallets

import com.melrora.wallet.kit.keys.PrivateKeyRow

internal class ToggleRevealedCallback(
    private val viewModel: PrivateKeysViewModel,
) : (PrivateKeyRow) -> Unit {
    override fun invoke(row: PrivateKeyRow) {
        viewModel.toggleRevealed(row)
    }
}
