/*
 * Shows a caller-supplied message in a snackbar, suspending until it is dismissed.
 */
package com.melrora.wallet.ui.activity

import androidx.compose.material3.SnackbarHostState

@Suppress("unused")
private suspend fun showHashCopied(snackbar: SnackbarHostState, hashCopied: String) {
    snackbar.showSnackbar(hashCopied)
}
