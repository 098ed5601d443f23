package com.melrora.wallet.ui.replace

/**
 * Each invocation calls load again; repeated invocations are not filtered here.
 */
private class ReplaceReviewLoad(private val receiver: ReplaceViewModel) : () -> Unit {
    override fun invoke() = receiver.load()
}
