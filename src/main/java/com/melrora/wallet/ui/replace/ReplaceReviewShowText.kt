package com.melrora.wallet.ui.replace

import androidx.compose.material3.SnackbarHostState

/**
 * Returns only after the snackbar closes, so the caller's coroutine stays suspended.
 */
private suspend fun showSnackbarText(
    snackbar: SnackbarHostState,
    text: String,
) {
    snackbar.showSnackbar(text)
}
