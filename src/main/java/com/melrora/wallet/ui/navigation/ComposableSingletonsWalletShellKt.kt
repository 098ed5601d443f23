package com.melrora.wallet.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.melrora.wallet.ui.lock.LockScreen

object `ComposableSingletons$WalletShellKt` {

    /**
     * The AnimatedVisibilityScope receiver goes unused; LockScreen takes no arguments.
     */
    private val `lambda$210411959`: @Composable (AnimatedVisibilityScope.() -> Unit) = { LockScreen() }

    fun `getLambda$210411959$app_debug`() = `lambda$210411959`
}
