package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each slot is an empty RowScope lambda, held once at top level, that renders nothing.
 */
val flowScaffoldSlot1: @Composable RowScope.() -> Unit = {}

val flowScaffoldSlot2: @Composable RowScope.() -> Unit = {}

val flowScaffoldSlot3: @Composable RowScope.() -> Unit = {}

val flowScaffoldSlot4: @Composable RowScope.() -> Unit = {}

val flowScaffoldSlot5: @Composable RowScope.() -> Unit = {}
