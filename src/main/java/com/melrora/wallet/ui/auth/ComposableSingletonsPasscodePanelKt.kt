package com.melrora.wallet.ui.auth

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrora.wallet.R

/** Shared composable lambdas of the passcode panel. */
internal object ComposableSingletonsPasscodePanelKt {

    /** Sample passcode panel with three attempts left and no-op handlers. */
    val passcodePanelContent: @Composable () -> Unit = {
        PasscodePanel(
            stringResource(R.string.passcode_enter_title),
            null,
            2,
            0,
            stringResource(R.string.passcode_attempts_left, "3"),
            { },
            { },
        )
    }

    /** The sample passcode panel placed on a default surface. */
    val passcodePanelSurface: @Composable () -> Unit = {
        Surface(content = passcodePanelContent)
    }
}
