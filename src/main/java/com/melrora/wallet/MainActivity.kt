package com.melrora.wallet

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.data.AppLanguageStore
import com.melrora.wallet.data.SensitiveClipboard
import com.melrora.wallet.debug.DebugHooks
import com.melrora.wallet.kit.security.WalletSettings
import com.melrora.wallet.session.RootState
import com.melrora.wallet.ui.adaptive.KeyboardShortcuts
import com.melrora.wallet.ui.adaptive.LocalHinge
import com.melrora.wallet.ui.adaptive.LocalKeyboardShortcuts
import com.melrora.wallet.ui.adaptive.rememberWindowHinge
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.LocalSecureWindow
import com.melrora.wallet.ui.common.SecureWindowController
import com.melrora.wallet.ui.navigation.MelroraApp
import com.melrora.wallet.ui.theme.MelroraTheme
import com.melrora.wallet.kit.security.Appearance
import android.content.Context

/**
 * Single activity hosting the Compose tree; the `shortcuts` instance is shared by key dispatch,
 * the system shortcut list and Compose.
 */
class MainActivity : FragmentActivity() {
    private var sensitiveClipboard: SensitiveClipboard? = null
    private val shortcuts = KeyboardShortcuts()

    /**
     * Wrapping here applies the stored app language to resources before onCreate inflates
     * anything.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguageStore.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Debug hooks are read from the launch intent.
        val container = (application as WalletApplication).containerFor(DebugHooks.options(intent))
        // Keep the system splash until the session has left its loading state.
        splashScreen.setKeepOnScreenCondition { container.session.root.value is RootState.Loading }
        // Kept in a field so focus changes can reach it; it stays null until onCreate assigns it.
        sensitiveClipboard = container.sensitiveClipboard
        enableEdgeToEdge()
        // setRecentsScreenshotEnabled exists only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Keep the app's content out of the Recents screenshot.
            setRecentsScreenshotEnabled(false)
        }
        // Secure-window controller for sensitive screens; the debug option
        // `allowScreenshots` turns it off.
        val secureWindow = SecureWindowController(window, enabled = !container.debugOptions.allowScreenshots)
        setContent {
            // Appearance: SYSTEM follows the OS, LIGHT/DARK are explicit overrides.
            val settings by container.settingsStore.settings
                .collectAsStateWithLifecycle(initialValue = WalletSettings())
            // Until the store emits, the defaults of WalletSettings() pick the theme.
            val darkTheme = when (settings.appearance) {
                // isSystemInDarkTheme keeps SYSTEM in step with the OS dark theme.
                Appearance.SYSTEM -> isSystemInDarkTheme()
                Appearance.LIGHT -> false
                Appearance.DARK -> true
            }
            // Dark system bars while the theme is dark or the wallet is locked.
            val walletLocked by container.lockManager.locked.collectAsStateWithLifecycle()
            val rootState by container.session.root.collectAsStateWithLifecycle()
            // A lock outside RootState.Wallet does not force dark bars.
            val fullscreenLocked = walletLocked && rootState is RootState.Wallet
            val requiresDarkBars = darkTheme || fullscreenLocked
            // enableEdgeToEdge() is only the initial Activity configuration. Recreate
            // its bar style whenever the effective Light/Dark state changes so status
            // icons stay readable across runtime SYSTEM/LIGHT/DARK transitions too.
            DisposableEffect(requiresDarkBars) {
                enableEdgeToEdge(
                    // Status bar is transparent (edge-to-edge); only nav needs a scrim.
                    statusBarStyle = SystemBarStyle.auto(
                        android.graphics.Color.TRANSPARENT,
                        android.graphics.Color.TRANSPARENT,
                    ) { requiresDarkBars },
                    // Semi-transparent scrim for the navigation bar.
                    navigationBarStyle = SystemBarStyle.auto(LIGHT_SCRIM, DARK_SCRIM) { requiresDarkBars },
                )
                // Nothing to undo; the next key change reapplies the bar style.
                onDispose { }
            }
            // Observe the window's hinge for foldable layouts.
            val hinge = rememberWindowHinge(this)
            CompositionLocalProvider(
                LocalAppContainer provides container,
                LocalSecureWindow provides secureWindow,
                LocalHinge provides hinge,
                LocalKeyboardShortcuts provides shortcuts,
            ) {
                MelroraTheme(darkTheme = darkTheme, dynamicColor = settings.dynamicColor) {
                    MainActivityContent()
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus regain, such as returning from another app or a dialog.
        if (hasFocus) sensitiveClipboard?.sweep()
    }

    /**
     * Per-activity hardware-keyboard shortcuts. A shortcut consumed here is not
     * passed on, while unhandled keys still flow to Compose.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        shortcuts.onKeyEvent(event) || super.dispatchKeyEvent(event)

    /**
     * Adds the wallet's shortcuts to the system keyboard-shortcuts helper.
     */
    override fun onProvideKeyboardShortcuts(
        data: MutableList<KeyboardShortcutGroup>,
        menu: android.view.Menu?,
        deviceId: Int,
    ) {
        // Super first keeps the system groups; the wallet group is appended after them.
        super.onProvideKeyboardShortcuts(data, menu, deviceId)
        data.add(shortcuts.group(this))
    }

    private companion object {
        /**
         * Alpha 0xe6 is 230/255, about 90% white over content.
         */
        val LIGHT_SCRIM = android.graphics.Color.argb(0xe6, 0xff, 0xff, 0xff)
        /**
         * Alpha 0x80 is 128/255, about 50% dark grey.
         */
        val DARK_SCRIM = android.graphics.Color.argb(0x80, 0x1b, 0x1b, 0x1b)
    }
}

/** The activity's content below the theme and the locals: the app root. */
@Composable
fun MainActivityContent() {
    MelroraApp()
}
