/*
 * Routes key presses made with Ctrl or Meta to the composable that registered the matching action,
 * and builds the list of shortcuts for the system help screen. Composables call KeyboardShortcut,
 * which reads the registry and priority from composition locals and registers a handler while
 * enabled. DisposableEffect removes that handler when its keys change or it leaves composition.
 * onKeyEvent only considers handlers whose lifecycle is resumed.
 */
package com.melrora.wallet.ui.adaptive

import android.content.Context
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.KeyboardShortcutInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melrora.wallet.R

class KeyboardShortcuts {
    private val handlers = mutableListOf<Handler>()
    /**
     * Goes up by one on each registration, so later handlers get a larger order, which breaks ties
     * between equal priorities.
     */
    private var counter = 0L

    fun register(
        action: ShortcutAction,
        priority: ShortcutPriority,
        lifecycle: Lifecycle,
        invoke: () -> Unit,
    ): () -> Unit {
        val item = Handler(action, priority, counter++, lifecycle, invoke)
        handlers += item
        // Removes this exact Handler instance, and calling it a second time removes nothing more.
        return { handlers.remove(item) }
    }

    fun onKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events with Ctrl or Meta and without Alt count: Ctrl+R passes, while
        // Ctrl+Alt+R returns false and stays unconsumed.
        if (event.action != KeyEvent.ACTION_DOWN || (!event.isCtrlPressed && !event.isMetaPressed) || event.isAltPressed) {
            return false
        }
        val action = ShortcutAction.entries.firstOrNull { keyCode ->
            keyCode.keyCode == event.keyCode
        } ?: return false
        // Highest priority wins; among equal priorities the latest registration wins.
        val handler = handlers
            .filter { it.action == action && it.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
            .maxWithOrNull(compareBy({ it.priority }, { it.order }))
            ?: return false
        // Key repeats are consumed but do not trigger the action again.
        if (event.repeatCount == 0) {
            handler.invoke()
        }
        return true
    }

    /**
     * Lists each action as Ctrl plus its key, adds Escape with no modifier, and puts all of them
     * under the app name.
     */
    fun group(context: Context): KeyboardShortcutGroup {
        val actions = ShortcutAction.entries.map { action ->
            KeyboardShortcutInfo(
                context.getString(action.label),
                action.keyCode,
                KeyEvent.META_CTRL_ON,
            )
        } + KeyboardShortcutInfo(
            context.getString(R.string.common_shortcut_close),
            KeyEvent.KEYCODE_ESCAPE,
            0,
        )
        return KeyboardShortcutGroup(context.getString(R.string.app_name), actions)
    }

    private class Handler(
        val action: ShortcutAction,
        val priority: ShortcutPriority,
        val order: Long,
        val lifecycle: Lifecycle,
        val invoke: () -> Unit,
    )
}

/**
 * The null default makes KeyboardShortcut do nothing when no registry is provided.
 */
val LocalKeyboardShortcuts = staticCompositionLocalOf<KeyboardShortcuts?> { null }
/**
 * Without a provider, shortcuts register at DETAIL, the highest priority in enum order.
 */
val LocalShortcutPriority = staticCompositionLocalOf { ShortcutPriority.DETAIL }

@Composable
fun KeyboardShortcut(
    action: ShortcutAction,
    enabled: Boolean = true,
    onTrigger: () -> Unit,
) {
    val shortcuts = LocalKeyboardShortcuts.current ?: return
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val priority = LocalShortcutPriority.current
    // Lets the registered lambda call the latest onTrigger without registering again on each
    // recomposition.
    val trigger by rememberUpdatedState(onTrigger)

    // A change to any key disposes the old registration before the new one, which also gives the
    // new one a fresh order.
    DisposableEffect(shortcuts, action, priority, lifecycle, enabled) {
        val unregister = if (enabled) {
            shortcuts.register(action, priority, lifecycle) { trigger() }
        } else {
            null
        }
        onDispose { unregister?.invoke() }
    }
}
