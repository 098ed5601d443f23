/*
 * Shows the given message string in a snackbar, suspending until it is dismissed.
 */
package com.melrora.wallet.ui.activity

import androidx.compose.material3.SnackbarHostState

@Suppress("unused")
private suspend fun showLinkFailed(snackbar: SnackbarHostState, linkFailed: String) {
    snackbar.showSnackbar(linkFailed)
}
