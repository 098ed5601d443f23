package com.melrora.wallet.ui.replace

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed; a concurrent call waits its turn.
 */
private suspend fun showCanceledSnackbar(
    snackbar: SnackbarHostState,
    canceledText: String,
) {
    snackbar.showSnackbar(canceledText)
}
