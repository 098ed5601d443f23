package com.melrora.wallet.ui.navigation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.melrora.wallet.session.RootState
import com.melrora.wallet.ui.common.localAppContainer

/**
 * Root composable that picks the whole screen tree from the session's root state.
 */
@Composable
fun MelroraApp() {
    val session = localAppContainer.current.session
    // Collection pauses while the lifecycle is below STARTED and resumes afterwards.
    val root by session.root.collectAsStateWithLifecycle()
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
                RootState.Splash -> SplashScreen()

                RootState.Onboarding -> {
                    // Created inside the Onboarding branch, so its back stack is dropped once the
                    // root leaves onboarding.
                    val onboardingNav = rememberNavController()
                    NavHost(
                        navController = onboardingNav,
                        startDestination = Welcome,
                    ) {
                        // Create and Import are pushed over Welcome, so Back from either returns
                        // here.
                        composable<Welcome> {
                            WelcomeScreen(
                                onCreate = { onboardingNav.navigate(CreateWallet) },
                                onImport = { onboardingNav.navigate(ImportWallet) },
                            )
                        }
                        composable<CreateWallet> {
                            // On completion the onboarding stack is cleared (see navigateToHome).
                            CreateScreen(onDone = onboardingNav::navigateToHome)
                        }
                        composable<ImportWallet> {
                            ImportScreen(onDone = onboardingNav::navigateToHome)
                        }
                    }
                }

                is RootState.LoggedIn -> HomeScreen(walletIds = state.walletIds)
            }
        }
    }
}

// Leaving onboarding clears the whole flow and its saved state.
private fun NavHostController.navigateToHome() {
    navigate(HomeTab) { popUpTo(graph.id) { inclusive = true; saveState = false } }
}
