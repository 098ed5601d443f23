package com.melrora.wallet.ui.navigation

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState

/** The scroll positions kept for the top-level tabs. */
class TabScrollStates(
    val wallet: LazyListState,
    val activity: LazyListState,
    val settings: ScrollState,
)
