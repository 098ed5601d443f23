package com.melrora.wallet.ui.common

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import com.melrora.wallet.WalletApplication

/**
 * Opens [url] in a browser, asking a Custom Tabs browser for the [dark] or light scheme.
 * Returns false when no app can open it.
 */
fun openUrl(context: Context, url: String, dark: Boolean): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        // The Custom Tabs extras: a session (none) marks the intent as a tab, and the colour scheme
        // is 2 for dark, 1 for light.
        putExtras(Bundle().apply { putBinder("android.support.customtabs.extra.SESSION", null) })
        putExtra("androidx.browser.customtabs.extra.COLOR_SCHEME", if (dark) 2 else 1)
    }
    return try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

/** Opens the share sheet for [text]. */
fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(send, null))
}

/**
 * Copies [text] through the app's [com.melrora.wallet.data.SensitiveClipboard], so it is marked
 * sensitive and cleared later. Returns false when there is no clipboard.
 */
fun copyToClipboard(context: Context, label: String, text: String): Boolean {
    context.getSystemService(ClipboardManager::class.java) ?: return false
    (context.applicationContext as WalletApplication).container.sensitiveClipboard.copy(label, text)
    return true
}

/** The clipboard's text, or null when it holds none. */
fun readClipboardText(context: Context): String? =
    context.getSystemService(ClipboardManager::class.java)
        ?.primaryClip
        ?.takeIf { it.itemCount > 0 }
        ?.getItemAt(0)
        ?.coerceToText(context)
        ?.toString()
        ?.takeIf { it.isNotEmpty() }

/** Empties the clipboard. */
fun clearClipboard(context: Context) {
    val manager = context.getSystemService(ClipboardManager::class.java) ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        manager.clearPrimaryClip()
    } else {
        // Pre-28 has no clear API; replace the clip with an empty one.
        manager.setPrimaryClip(ClipData.newPlainText("", ""))
    }
}

/** Opens the system's per-app language screen (Android 13+). */
fun openAppLanguageSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.fromParts("package", context.packageName, null)),
    )
}

/** Opens the system's details screen for this app (permissions and so on). */
fun openAppDetailsSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
    )
}
