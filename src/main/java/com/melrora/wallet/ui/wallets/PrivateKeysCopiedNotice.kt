/*
 * Dismisses any visible snackbar first, so a new copied notice replaces it instead of queuing
 * behind it.
 */
package com.melrora.wallet.ui.wallets

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCopiedNotice(snackbar: SnackbarHostState, copied: String) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar(copied)
}
