package com.melrora.wallet.ui.send

import androidx.compose.runtime.State

/**
 * Keeps the State holder, not a snapshot, so confirm can read its value at invoke time.
 */
private class ConfirmSendAction(
    private val viewModel: SendViewModel,
    private val authenticateAndSend: () -> Unit,
    private val state: State<SendUiState>,
) : () -> Unit {
    override fun invoke() = confirm(viewModel, authenticateAndSend, state)
}
