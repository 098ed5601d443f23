package com.melrora.wallet.ui.common

import android.provider.Settings
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale

/** Caps long content on wide / tablet screens while staying full-width on phones. */
fun Modifier.contentWidth(width: Dp = Dimens.maxContentWidth): Modifier =
    fillMaxWidth()
        .wrapContentWidth(Alignment.CenterHorizontally)
        .widthIn(max = width)

/**
 * Drops the bottom inset of these padding values, keeping start, top and end, for content
 * that carries its own bottom inset.
 */
@Composable
fun PaddingValues.exceptBottom(): PaddingValues {
    // Reading the layout direction maps start and end to the correct physical sides, so in
    // right-to-left layouts the two insets are not swapped.
    val rtl = LocalLayoutDirection.current
    return PaddingValues(
        start = calculateStartPadding(rtl),
        top = calculateTopPadding(),
        end = calculateEndPadding(rtl),
        bottom = 0.dp,
    )
}

/** Whether the density's font scale is at least 1.3. */
@Composable
fun isLargeFontScale(): Boolean = LocalDensity.current.fontScale >= 1.3f

/**
 * The active locale for locale-sensitive labels, read from the `Configuration` in effect so
 * callers recompose when it changes; falls back to `Locale.getDefault()`.
 */
@Composable
fun currentLocale(): Locale =
    LocalConfiguration.current.locales[0] ?: Locale.getDefault()

/**
 * Whether the system's Remove-animations setting is on (animator duration scale of 0).
 * Remembered per context; a failed read counts as off.
 */
@Composable
fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    // Keyed on the context, so the setting is read once per context; toggling it later takes
    // effect only when a new context arrives.
    return remember(context) {
        // Any exception while reading the setting yields false, so motion is treated as normal.
        runCatching {
            // The 1f default means a missing setting counts as animations on.
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
}
