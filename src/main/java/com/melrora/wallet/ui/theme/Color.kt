/*
 * Defines a light and a dark BrandColors palette, exposes them through a composition local, and
 * maps either palette onto a Material3 ColorScheme in brandColorScheme. Both branches fill the
 * same scheme slots from their own palette. Each branch takes its inverse slots from the opposite
 * palette. A few surface container and error container fills are set as fixed colors instead of
 * palette entries. LocalBrandColors is independent of the dark flag passed to brandColorScheme.
 */
package com.melrora.wallet.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The accent and onAccent values are identical in both palettes, so accent-filled containers look
 * the same in light and dark.
 */
val LightBrandColors = BrandColors(
    ink = Color(0xFF0A0A0A),
    surface = Color(0xFFFFFFFF),
    surfaceRaised = Color(0xFFF5F5F5),
    surfaceHero = Color(0xFF171717),
    neutral700 = Color(0xFF404040),
    neutral500 = Color(0xFF737373),
    separator = Color(0xFFE5E5E5),
    accent = Color(0xFFA9F610),
    onAccent = Color(0xFF0A0A0A),
    positive = Color(0xFF137333),
    negative = Color(0xFFB91C1C),
)

/**
 * surfaceRaised and surfaceHero share one value here, and that value is also the light palette's
 * surfaceHero.
 */
val DarkBrandColors = BrandColors(
    ink = Color(0xFFFAFAFA),
    surface = Color(0xFF0A0A0A),
    surfaceRaised = Color(0xFF171717),
    surfaceHero = Color(0xFF171717),
    neutral700 = Color(0xFFD4D4D4),
    neutral500 = Color(0xFFA3A3A3),
    separator = Color(0xFF262626),
    accent = Color(0xFFA9F610),
    onAccent = Color(0xFF0A0A0A),
    positive = Color(0xFF3DDB85),
    negative = Color(0xFFF87171),
)

/**
 * A static local makes any change to the provided value recompose the whole providing subtree
 * instead of only the readers. Without a provider it yields LightBrandColors, even in dark mode.
 */
val LocalBrandColors: ProvidableCompositionLocal<BrandColors> = staticCompositionLocalOf { LightBrandColors }

// Fills for the error container slots
private val CautionLight = Color(0xFFF8E8E8)
private val OnCautionLight = Color(0xFF7F1D1D)
private val CautionDark = Color(0xFF2B1818)
private val OnCautionDark = Color(0xFFFECACA)

/**
 * Both primaryContainer and secondaryContainer resolve to accent. Slots not passed keep the
 * library defaults. For example, brandColorScheme(true).primary is DarkBrandColors.ink
 * (0xFFFAFAFA), and onPrimary is 0xFF0A0A0A.
 */
fun brandColorScheme(dark: Boolean): ColorScheme =
    if (dark) {
        // inversePrimary, inverseSurface and inverseOnSurface are read from LightBrandColors,
        // which gives them the light look against this dark surface.
        val b = DarkBrandColors
        darkColorScheme(
            primary = b.ink,
            onPrimary = b.surface,
            primaryContainer = b.accent,
            onPrimaryContainer = b.onAccent,
            inversePrimary = LightBrandColors.ink,
            secondary = b.neutral700,
            onSecondary = b.surface,
            secondaryContainer = b.accent,
            onSecondaryContainer = b.onAccent,
            tertiary = b.positive,
            onTertiary = b.surface,
            error = b.negative,
            onError = b.surface,
            errorContainer = CautionDark,
            onErrorContainer = OnCautionDark,
            background = b.surface,
            onBackground = b.ink,
            surface = b.surface,
            onSurface = b.ink,
            surfaceVariant = b.surfaceRaised,
            onSurfaceVariant = b.neutral700,
            surfaceContainerLowest = b.surface,
            surfaceContainerLow = Color(0xFF111111),
            surfaceContainer = b.surfaceRaised,
            surfaceContainerHigh = Color(0xFF1F1F1F),
            surfaceContainerHighest = b.separator,
            outline = b.neutral500,
            outlineVariant = b.separator,
            inverseSurface = LightBrandColors.surface,
            inverseOnSurface = LightBrandColors.ink,
        )
    } else {
        // inverseSurface here takes DarkBrandColors.surfaceRaised rather than
        // DarkBrandColors.surface, so it differs from the mirror choice in the dark branch.
        val b = LightBrandColors
        lightColorScheme(
            primary = b.ink,
            onPrimary = b.surface,
            primaryContainer = b.accent,
            onPrimaryContainer = b.onAccent,
            inversePrimary = DarkBrandColors.ink,
            secondary = b.neutral700,
            onSecondary = b.surface,
            secondaryContainer = b.accent,
            onSecondaryContainer = b.onAccent,
            tertiary = b.positive,
            onTertiary = b.surface,
            error = b.negative,
            onError = b.surface,
            errorContainer = CautionLight,
            onErrorContainer = OnCautionLight,
            background = b.surface,
            onBackground = b.ink,
            surface = b.surface,
            onSurface = b.ink,
            surfaceVariant = b.surfaceRaised,
            onSurfaceVariant = b.neutral700,
            surfaceContainerLowest = b.surface,
            surfaceContainerLow = Color(0xFFFAFAFA),
            surfaceContainer = b.surfaceRaised,
            surfaceContainerHigh = Color(0xFFEFEFEF),
            surfaceContainerHighest = b.separator,
            outline = b.neutral500,
            outlineVariant = b.separator,
            inverseSurface = DarkBrandColors.surfaceRaised,
            inverseOnSurface = DarkBrandColors.ink,
        )
    }
