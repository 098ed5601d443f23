package com.melrora.wallet.ui.navigation

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

/**
 * Releases all wallet scopes when the hosting container is disposed, except while [activity]
 * is changing configurations. A `null` [activity] always releases the scopes.
 */
class WalletScopesDisposable(
    private val activity: Activity?,
    private val scopes: WalletScopes,
) : DisposableEffectResult {
    override fun dispose() {
        // On a configuration change the scopes are kept, so the recreated activity finds its
        // wallets' ViewModels again.
        if (activity == null || !activity.isChangingConfigurations) {
            scopes.clearAll()
        }
    }
}
