package com.melrora.wallet.ui.replace

/**
 * Adapts confirm to a no-argument function type for callbacks.
 */
private class ReplaceReviewConfirm(private val receiver: ReplaceViewModel) : () -> Unit {
    override fun invoke() = receiver.confirm()
}
