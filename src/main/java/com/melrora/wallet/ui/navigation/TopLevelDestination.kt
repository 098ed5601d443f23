/*
 * Lists three tabs, each binding a route object to its KClass, selected and unselected icons, and
 * a label string resource; the route value and its type are both stored.
 */
package com.melrora.wallet.ui.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.melrora.wallet.R
import kotlin.reflect.KClass

/**
 * The three top-level destinations, each with its route, selected and unselected icons and label.
 */
enum class TopLevelDestination(
    val route: Any,
    val routeClass: KClass<*>,
    val selectedIcon: ImageVector,
    val icon: ImageVector,
    @param:StringRes val label: Int,
) {
    /**
     * WALLET routes to HomeTab; each routeClass must name the same class as its route, or the two
     * fields disagree.
     */
    WALLET(HomeTab, HomeTab::class, Icons.Rounded.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet, R.string.common_tab_wallet),
    /**
     * AutoMirrored icons flip horizontally in right-to-left layouts; the Settings icons do not.
     */
    ACTIVITY(ActivityTab, ActivityTab::class, Icons.AutoMirrored.Rounded.ReceiptLong, Icons.AutoMirrored.Outlined.ReceiptLong, R.string.common_tab_activity),
    SETTINGS(SettingsTab, SettingsTab::class, Icons.Rounded.Settings, Icons.Outlined.Settings, R.string.common_tab_settings),
}
