/*
 * Maps each shortcut action to the key that is pressed together with Ctrl or Meta, and to its
 * string label.
 */
package com.melrora.wallet.ui.adaptive

import android.view.KeyEvent
import androidx.annotation.StringRes
import com.melrora.wallet.R

enum class ShortcutAction(
    val keyCode: Int,
    @StringRes val label: Int,
) {
    REFRESH(KeyEvent.KEYCODE_R, R.string.common_shortcut_refresh),
    SEARCH(KeyEvent.KEYCODE_F, R.string.common_shortcut_search),
    SEND(KeyEvent.KEYCODE_N, R.string.common_shortcut_send),
}
