package com.melrora.wallet.ui.replace

/**
 * Private to this file; invoking it only forwards to confirmHighFee.
 */
private class ReplaceReviewConfirmHighFee(private val receiver: ReplaceViewModel) : () -> Unit {
    override fun invoke() = receiver.confirmHighFee()
}
