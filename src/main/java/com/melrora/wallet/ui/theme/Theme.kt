/*
 * Wraps content in the app theme by choosing a Material color scheme, either the device's dynamic
 * palette or the brand palette, then providing brand colors, brand typography and the dark flag
 * before applying MaterialTheme. Brand locals are set whichever scheme is chosen.
 */
package com.melrora.wallet.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Medium and large share a 24dp radius, so components using either slot get identical corners.
 */
private val MelroraShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(24.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

internal val LocalDarkTheme = staticCompositionLocalOf { false }

@Composable
fun MelroraTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // default off: brand palette wins over Material You when available.
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        // Dynamic schemes need API 31 (S), so on older devices the flag is ignored: dynamicColor =
        // true on API 30 still yields brandColorScheme(darkTheme).
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        else -> brandColorScheme(darkTheme)
    }

    // Brand colors always come from the brand palette, so with dynamic color on,
    // MelroraTheme.brand and MaterialTheme.colorScheme can disagree.
    CompositionLocalProvider(
        LocalBrandColors provides if (darkTheme) DarkBrandColors else LightBrandColors,
        LocalBrandTypography provides BrandTypography(),
        LocalDarkTheme provides darkTheme,
    ) {
        // MaterialTheme is nested inside the provider, so its content can read both the brand
        // locals and the Material theme.
        MaterialTheme(
            colorScheme = colorScheme,
            // Melrora type routed through Material 3 slots.
            typography = MelroraTypography,
            shapes = MelroraShapes,
            content = content,
        )
    }
}
