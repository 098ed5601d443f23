/*
 * Draws the app's root screen from the session's root state, read through the app container in the
 * composition. The state is collected with lifecycle awareness. Each state maps to one screen:
 * Loading is a blank box, Wallet shows WalletShell, and the Onboarding and StorageFailure states
 * are wrapped in OnePageInBook. When the root class changes, the new screen fades in over 220 ms
 * while the old one fades out over 150 ms.
 */
package com.melrora.wallet.ui.navigation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.session.RootState
import com.melrora.wallet.ui.adaptive.OnePageInBook
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.lock.StorageFailureScreen

@Composable
fun MelroraApp() {
    val session = LocalAppContainer.current.session
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so root
    // state changes made in the background show up on return.
    val root by session.root.collectAsStateWithLifecycle()
    // The full-size surface paints the theme background behind every root screen, including the
    // empty loading box.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // contentKey = class so changes inside one root state don't
        // cross-fade; only switches between root states transition.
        AnimatedContent(
            targetState = root,
            transitionSpec = {
                fadeIn(tween(220)) togetherWith
                    fadeOut(tween(150))
            },
            label = "root",
            contentKey = { it::class },
        ) { state ->
            when (state) {
                // Loading puts nothing on screen but a full-size empty box, so only the surface
                // background shows until another root state arrives.
                RootState.Loading -> Box(modifier = Modifier.fillMaxSize())
                is RootState.Onboarding -> OnePageInBook(Modifier.fillMaxSize()) {
                    OnboardingNavHost(state)
                }
                RootState.Wallet -> WalletShell()
                is RootState.StorageFailure -> OnePageInBook(Modifier.fillMaxSize()) {
                    // Only the keyInvalidated flag of the failure state is passed on to the
                    // failure screen.
                    StorageFailureScreen(state.keyInvalidated)
                }
            }
        }
    }
}

