package com.melrora.wallet.ui.adaptive

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * The constructor is private, so instances can only be created within this class.
 */
class SheetPlacement private constructor(
    val modifier: Modifier,
    val maxWidth: Dp,
)
