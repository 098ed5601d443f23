package com.melrora.wallet.ui.lock

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.melrora.wallet.R
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.components.DestructiveButton
import com.melrora.wallet.ui.components.LinkButton
import com.melrora.wallet.ui.onboarding.OutcomePage

/**
 * Shown when secure storage is unusable. Offers a reset through [ResetWalletPage] and, unless
 * the key has been invalidated, a retry.
 */
@Composable
fun StorageFailureScreen(keyInvalidated: Boolean) {
    val session = LocalAppContainer.current.session
    // Saveable so the reset sheet survives rotation.
    var resetting by rememberSaveable { mutableStateOf(false) }
    // While this flag is set the reset page replaces the whole failure screen; its onCancel clears
    // the flag and the failure page returns. The early return keeps both from composing at once.
    if (resetting) {
        ResetWalletPage(false, onCancel = { resetting = false })
        return
    }

    OutcomePage(
        icon = Icons.Rounded.ErrorOutline,
        title = stringResource(R.string.error_title),
        body = stringResource(
            if (keyInvalidated) R.string.error_key_invalidated else R.string.error_secure_storage,
        ),
        null,
        iconContainer = MaterialTheme.colorScheme.errorContainer,
        iconContent = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        // Reset is always offered; when the key is invalidated it is the only action on the page.
        DestructiveButton(
            text = stringResource(R.string.reset_title),
            onClick = { resetting = true },
        )
        // A retry cannot help once the key has been invalidated.
        if (!keyInvalidated) {
            LinkButton(
                text = stringResource(R.string.common_retry),
                onClick = { session.retry() },
            )
        }
    }
}
