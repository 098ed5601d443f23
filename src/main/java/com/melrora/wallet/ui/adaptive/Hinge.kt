package com.melrora.wallet.ui.adaptive

import android.view.View

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * A physical seam (fold or hinge) that content should not be placed across.
 *
 * [bounds] are in window coordinates. [localBounds] maps them into a
 * composable's own coordinates, using the decor view's on-screen position.
 */
class Hinge(
    val bounds: Rect,
    val vertical: Boolean,
    val halfOpened: Boolean,
    private val decorView: View,
) {
    /**
     * Where the seam falls inside [coordinates], or null when they are not attached.
     */
    fun localBounds(coordinates: LayoutCoordinates): Rect? {
        if (!coordinates.isAttached) return null
        val window = IntArray(2)
        // Window bounds become screen coordinates by adding the decor view's screen offset. For
        // example, a window at (0, 80) with a seam top of 1000 gives screen y 1080.
        decorView.getLocationOnScreen(window)
        val onScreen = coordinates.screenToLocal(
            Offset(bounds.left + window[0], bounds.top + window[1]),
        )
        // Fall back to the window-based mapping when the screen mapping is unspecified.
        val topLeft = if (onScreen.isSpecified) onScreen
            else coordinates.windowToLocal(bounds.topLeft)
        // Only the corner is mapped and the size is reused, so any layout scaling is not applied.
        return Rect(topLeft, bounds.size)
    }

    /**
     * decorView is left out of equality and hashing, so seams with the same geometry compare
     * equal.
     */
    override fun equals(other: Any?) =
        other is Hinge && other.bounds == bounds &&
            other.vertical == vertical && other.halfOpened == halfOpened

    override fun hashCode() = (bounds.hashCode() * 31 + vertical.hashCode()) * 31 + halfOpened.hashCode()
}
