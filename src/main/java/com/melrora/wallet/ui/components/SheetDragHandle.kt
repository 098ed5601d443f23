/*
 * Shows the Material 3 bottom-sheet drag handle with extra horizontal space, for a sheet's
 * drag-handle slot.
 */
package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * BottomSheetDefaults.DragHandle with a little horizontal padding.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetDragHandle() {
    // The padding widens the space the handle takes by 8dp on each side.
    BottomSheetDefaults.DragHandle(modifier = Modifier.padding(horizontal = 8.dp))
}
