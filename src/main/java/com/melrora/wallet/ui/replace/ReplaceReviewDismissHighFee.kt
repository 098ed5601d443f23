package com.melrora.wallet.ui.replace

/**
 * Holds a strong reference to the view model while this object lives.
 */
private class ReplaceReviewDismissHighFee(private val receiver: ReplaceViewModel) : () -> Unit {
    override fun invoke() = receiver.dismissHighFee()
}
