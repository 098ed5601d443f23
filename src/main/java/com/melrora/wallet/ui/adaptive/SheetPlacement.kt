package com.melrora.wallet.ui.adaptive

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Where a sheet goes: a modifier positioning it and the width cap for its content. The
 * constructor is internal, so instances come from [rememberSheetPlacement].
 */
class SheetPlacement internal constructor(
    val modifier: Modifier,
    val maxWidth: Dp,
)
