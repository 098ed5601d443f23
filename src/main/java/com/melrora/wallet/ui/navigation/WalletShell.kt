package com.melrora.wallet.ui.navigation

import androidx.compose.material3.SnackbarHostState

/** Presents a wallet notice in the shared snackbar. */
suspend fun showWalletNotice(state: SnackbarHostState, text: String) {
    // Suspends until the snackbar is dismissed, so the caller waits too.
    state.showSnackbar(text)
}
