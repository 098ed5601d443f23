package com.melrora.wallet.ui.wallets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Reorder controls for one row: move up, move down, and its drag handle.
 */
internal class WalletReorder(
    val onMoveUp: () -> Unit,
    val onMoveDown: () -> Unit,
    /** Builds the row's drag handle modifier. */
    val dragHandle: @Composable (Modifier) -> Modifier,
)
