/*
 * Supplies a Compose Shape for a selected row's highlight: a rounded rectangle pulled in from the
 * row's bounds so the background keeps side margins and thin top and bottom gaps.
 */
package com.melrora.wallet.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// Inset rounded rect used to highlight the selected row.
internal object SelectedRowShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Insets are 8dp per side and 2dp top and bottom, converted with the current density; at
        // density 2 a 400x120 px row gives a rect from 16 to 384 by 4 to 116 px.
        val inset = with(density) { 8.dp.toPx() }
        val top = with(density) { 2.dp.toPx() }
        return Outline.Rounded(
            RoundRect(
                left = inset,
                top = top,
                right = size.width - inset,
                bottom = size.height - top,
                cornerRadius = CornerRadius(with(density) { 16.dp.toPx() }),
            ),
        )
    }
}
