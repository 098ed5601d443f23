/*
 * Shows text in a snackbar; suspends until the snackbar is dismissed.
 */
package com.melrora.wallet.ui.settings

import androidx.compose.material3.SnackbarHostState

suspend fun showChangedSnackbar(snackbar: SnackbarHostState, changedText: String) {
    snackbar.showSnackbar(changedText)
}
