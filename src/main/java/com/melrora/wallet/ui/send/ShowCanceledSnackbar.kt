package com.melrora.wallet.ui.send

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed, so the caller resumes only afterwards.
 */
private suspend fun showCanceledSnackbar(snackbar: SnackbarHostState, canceledText: String) {
    snackbar.showSnackbar(canceledText)
}
