package com.melrora.wallet.ui.common

import android.view.MotionEvent
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Rejects touches delivered through an obscured window — i.e. while another window is
 * drawn on top of this one.
 */
fun Modifier.rejectObscuredTouches(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            // Initial-pass hook fires before the targeted child ever sees the event, so a
            // consume here keeps obscured touches from reaching the button.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val motion = event.motionEvent
            // Events with no MotionEvent count as flags 0 and pass through.
            if ((motion?.flags ?: 0) and MotionEvent.FLAG_WINDOW_IS_OBSCURED != 0) {
                // Every change is consumed, so no pointer in the event reaches children.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
