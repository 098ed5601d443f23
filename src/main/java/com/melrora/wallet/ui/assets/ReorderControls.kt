package com.melrora.wallet.ui.assets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Per-row ways to reorder an asset: explicit move up/down actions as an alternative to
 * dragging, and a modifier that turns an element into the drag handle.
 */
private class ReorderControls(
    val onMoveUp: () -> Unit,
    val onMoveDown: () -> Unit,
    val dragHandle: @Composable (Modifier) -> Modifier,
)
