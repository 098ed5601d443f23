package com.melrora.wallet.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melrora.wallet.session.RootState
import com.melrora.wallet.ui.adaptive.OnePageInBook
import com.melrora.wallet.ui.lock.StorageFailureScreen

/** Content of the root AnimatedContent: one screen per [RootState]. */
object `ComposableSingletons$MelroraAppKt` {

    /**
     * Only Onboarding and StorageFailure are wrapped in OnePageInBook; Wallet fills the space
     * directly.
     */
    private val `lambda$141456522`: @Composable (AnimatedContentScope.(RootState) -> Unit) = { state ->
        when (state) {
            // Loading draws an empty full-size box, so nothing shows until the state changes.
            RootState.Loading -> Box(modifier = Modifier.fillMaxSize())
            is RootState.Onboarding -> OnePageInBook(Modifier.fillMaxSize()) {
                OnboardingNavHost(state)
            }
            RootState.Wallet -> WalletShell()
            is RootState.StorageFailure -> OnePageInBook(Modifier.fillMaxSize()) {
                // Only the keyInvalidated flag of the failure state reaches the screen.
                StorageFailureScreen(state.keyInvalidated)
            }
        }
    }

    fun `getLambda$_141456522$app_debug`() = `lambda$141456522`
}
