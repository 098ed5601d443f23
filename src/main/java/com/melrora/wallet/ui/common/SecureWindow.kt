package com.melrora.wallet.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.window.SecureFlagPolicy

/**
 * The activity's [SecureWindowController]. Reading this with no provider above throws.
 */
val LocalSecureWindow: ProvidableCompositionLocal<SecureWindowController> =
    staticCompositionLocalOf<SecureWindowController> { error("SecureWindowController not provided") }

/** Keeps the window secure (no screenshots or recording) while this is in the composition. */
@Composable
fun SecureWindow() {
    val controller = LocalSecureWindow.current
    DisposableEffect(controller) {
        controller.acquire()
        onDispose { controller.release() }
    }
}

/** Secure-flag policy for dialogs and sheets, which have their own windows. */
@Composable
fun secureDialogPolicy(): SecureFlagPolicy = LocalSecureWindow.current.dialogPolicy
