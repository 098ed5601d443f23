/*
 * Builds the Onest font family from bundled faces and fills fifteen Material 3 type slots through
 * the onest helper, which turns plain numbers into a TextStyle. MelroraTheme passes
 * MelroraTypography to MaterialTheme.
 */
package com.melrora.wallet.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.melrora.wallet.R

/**
 * Faces exist only for weights 400, 500, 600 and 700, and any other requested weight is drawn with
 * one of these four.
 */
val Onest = FontFamily(
    Font(R.font.onest_regular, FontWeight.Normal),
    Font(R.font.onest_medium, FontWeight.Medium),
    Font(R.font.onest_semibold, FontWeight.SemiBold),
    Font(R.font.onest_bold, FontWeight.Bold),
)

/**
 * Display, headline and titleLarge slots use 600, other titles and labels use 500, and body uses
 * 400. For example, bodyLarge is 16sp text on a 24sp line with 0.5sp tracking.
 */
val MelroraTypography = Typography(
    displayLarge = onest(weight = 600, size = 57, lineHeight = 64, tracking = -0.25),
    displayMedium = onest(weight = 600, size = 45, lineHeight = 52, tracking = 0.0),
    displaySmall = onest(weight = 600, size = 36, lineHeight = 44, tracking = 0.0),
    headlineLarge = onest(weight = 600, size = 32, lineHeight = 40, tracking = 0.0),
    headlineMedium = onest(weight = 600, size = 28, lineHeight = 36, tracking = 0.0),
    headlineSmall = onest(weight = 600, size = 24, lineHeight = 32, tracking = 0.0),
    titleLarge = onest(weight = 600, size = 22, lineHeight = 28, tracking = 0.0),
    titleMedium = onest(weight = 500, size = 16, lineHeight = 24, tracking = 0.15),
    titleSmall = onest(weight = 500, size = 14, lineHeight = 20, tracking = 0.1),
    bodyLarge = onest(weight = 400, size = 16, lineHeight = 24, tracking = 0.5),
    bodyMedium = onest(weight = 400, size = 14, lineHeight = 20, tracking = 0.25),
    bodySmall = onest(weight = 400, size = 12, lineHeight = 16, tracking = 0.4),
    labelLarge = onest(weight = 500, size = 14, lineHeight = 20, tracking = 0.1),
    labelMedium = onest(weight = 500, size = 12, lineHeight = 16, tracking = 0.5),
    labelSmall = onest(weight = 500, size = 11, lineHeight = 16, tracking = 0.5),
)

/**
 * The weight number feeds FontWeight directly, so 600 picks the SemiBold face, and tracking is
 * given in sp. tabular adds the tnum feature for equal-width digits, but no slot above sets it.
 */
internal fun onest(
    weight: Int,
    size: Int,
    lineHeight: Int,
    tracking: Double,
    tabular: Boolean = false,
): TextStyle = TextStyle(
    fontFamily = Onest,
    fontWeight = FontWeight(weight),
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    letterSpacing = tracking.sp,
    fontFeatureSettings = if (tabular) "tnum" else null,
)

/**
 * This default applies only when read outside MelroraTheme, which provides its own instance.
 */
internal val LocalBrandTypography = staticCompositionLocalOf { BrandTypography() }
