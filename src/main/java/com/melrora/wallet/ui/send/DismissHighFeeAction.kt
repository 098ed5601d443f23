package com.melrora.wallet.ui.send

/**
 * No-argument function object that calls dismissHighFee on the view model.
 */
private class DismissHighFeeAction(
    private val viewModel: SendViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissHighFee()
}
