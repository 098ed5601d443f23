package com.melrora.wallet.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * File-private holder pairing a Modifier with padding; nothing outside this file can use it.
 */
private class AboveFold(
    val modifier: Modifier,
    val padding: Dp,
)
