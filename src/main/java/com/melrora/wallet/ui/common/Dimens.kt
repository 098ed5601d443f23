/*
 * Shared spacing and width constants; homeContentWidth adds a margin on each side of
 * actionPairMaxWidth, giving 552dp.
 */
package com.melrora.wallet.ui.common

import androidx.compose.ui.unit.dp

object Dimens {
    val margin = 16.dp
    val minTouchTarget = 48.dp
    val sectionGap = 24.dp
    val maxContentWidth = 600.dp
    val actionPairMaxWidth = 520.dp
    val homeContentWidth = actionPairMaxWidth + margin * 2
}
