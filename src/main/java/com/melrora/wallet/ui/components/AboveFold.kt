package com.melrora.wallet.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Holder pairing a Modifier with padding, returned by FlowScaffold's rememberAboveFoldPadding.
 */
internal class AboveFold(
    val modifier: Modifier,
    val padding: Dp,
)
