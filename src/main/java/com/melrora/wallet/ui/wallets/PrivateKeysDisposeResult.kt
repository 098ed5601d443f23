/*
 * Requires authentication again on disposal, except during a configuration change; a null activity
 * still requires it.
 */
package com.melrora.wallet.ui.wallets

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class PrivateKeysDisposeResult(private val activity: Activity?, private val viewModel: PrivateKeysViewModel) : DisposableEffectResult {
    override fun dispose() = viewModel.takeIf { activity?.isChangingConfigurations != true }?.requireAuthentication() ?: Unit
}
