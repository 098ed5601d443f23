package com.melrora.wallet.ui.auth

import androidx.compose.runtime.Composable
import com.melrora.wallet.ui.components.SheetDragHandle

/** Shared composable lambdas of the auth gate. */
internal object ComposableSingletonsAuthGateKt {

    /** Drag handle content for the auth gate's sheet. */
    val sheetDragHandle: @Composable () -> Unit = {
        SheetDragHandle()
    }
}
