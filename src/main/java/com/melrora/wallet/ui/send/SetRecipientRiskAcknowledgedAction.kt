package com.melrora.wallet.ui.send

/**
 * Function object that passes the acknowledged flag to the view model unchanged.
 */
private class SetRecipientRiskAcknowledgedAction(
    private val viewModel: SendViewModel,
) : (Boolean) -> Unit {
    override fun invoke(acknowledged: Boolean) {
        viewModel.setRecipientRiskAcknowledged(acknowledged)
    }
}
