package com.melrora.wallet.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand palette beyond Material3's built-in slots.
 */
data class BrandColors(
    val ink: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val surfaceHero: Color,
    val neutral700: Color,
    val neutral500: Color,
    val separator: Color,
    val accent: Color,
    val onAccent: Color,
    val positive: Color,
    val negative: Color,
)
