package com.melrora.wallet.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Melrora design tokens:
 *  - [brand]      — semantic color roles for the active theme
 *  - [brandType]  — token typography (Onest)
 *  - [isDark]     — the active appearance
 */
object MelroraTheme {
    val brand: BrandColors
        @Composable
        @ReadOnlyComposable
        get() = LocalBrandColors.current

    val brandType: BrandTypography
        @Composable
        @ReadOnlyComposable
        get() = LocalBrandTypography.current

    /**
     * Reads false outside any MelroraTheme call, since LocalDarkTheme defaults to false rather
     * than following the system setting.
     */
    val isDark: Boolean
        @Composable
        @ReadOnlyComposable
        get() = LocalDarkTheme.current
}
