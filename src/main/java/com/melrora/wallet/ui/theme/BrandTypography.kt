/*
 * Holds five named text styles, each built by onest from a weight, size, line height and tracking;
 * only heroBalance, displayAmount and numericMedium pass tabular = true.
 */
package com.melrora.wallet.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * Every field has a default, so BrandTypography() builds the full set and copy() can override
 * single styles.
 */
data class BrandTypography(
    val heroBalance: TextStyle = onest(weight = 600, size = 40, lineHeight = 48, tracking = -0.5, tabular = true),
    val displayAmount: TextStyle = onest(weight = 600, size = 34, lineHeight = 40, tracking = -0.4, tabular = true),
    val onboardingHeadline: TextStyle = onest(weight = 700, size = 32, lineHeight = 38, tracking = -0.4),
    val sectionDisplay: TextStyle = onest(weight = 600, size = 22, lineHeight = 28, tracking = -0.2),
    val numericMedium: TextStyle = onest(weight = 500, size = 17, lineHeight = 22, tracking = 0.0, tabular = true),
)
