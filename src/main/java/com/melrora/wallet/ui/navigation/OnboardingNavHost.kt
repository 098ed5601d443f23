/*
 * Builds the onboarding navigation graph and picks its first screen from the onboarding state,
 * either the welcome screen or passcode setup. From welcome the user creates or imports a wallet,
 * and both paths lead to passcode setup, then the biometric opt-in, then the done screen. Once a
 * passcode is created, each forward step clears the whole back stack, so Back cannot return to
 * earlier steps. The done screen calls the session's enterWallet to leave onboarding.
 */
package com.melrora.wallet.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.melrora.wallet.session.OnboardingStart
import com.melrora.wallet.session.RootState
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.onboarding.BiometricOptInScreen
import com.melrora.wallet.ui.onboarding.CreateWalletScreen
import com.melrora.wallet.ui.onboarding.ImportWalletScreen
import com.melrora.wallet.ui.onboarding.OnboardingDoneScreen
import com.melrora.wallet.ui.onboarding.PasscodeSetupScreen
import com.melrora.wallet.ui.onboarding.WelcomeScreen

@Composable
fun OnboardingNavHost(state: RootState.Onboarding) {
    val container = LocalAppContainer.current
    val nav = rememberNavController()
    // Starting at PASSCODE skips welcome and the create or import choice. The type is Any because
    // the two route objects have different types.
    val start: Any = if (state.start == OnboardingStart.PASSCODE) PasscodeSetup else Welcome
    NavHost(navController = nav, startDestination = start) {
        composable<Welcome> {
            WelcomeScreen(
                onCreate = { nav.navigate(CreateWallet) },
                onImport = { nav.navigate(ImportWallet) },
                walletRemoved = state.walletRemoved,
                onWalletRemovedShown = container.session::onWalletRemovedNoticeShown,
            )
        }
        composable<CreateWallet> {
            CreateWalletScreen(onBack = { nav.popBackStack() }, onConfirmed = { nav.navigate(PasscodeSetup) })
        }
        composable<ImportWallet> {
            ImportWalletScreen(onClose = { nav.popBackStack() }, onImported = { nav.navigate(PasscodeSetup) })
        }
        composable<PasscodeSetup> {
            // When onboarding starts here there is no earlier screen to go back to.
            val onBack: (() -> Unit)? = if (state.start == OnboardingStart.PASSCODE) null else ({ nav.popBackStack() })
            PasscodeSetupScreen(
                onClose = onBack,
                onCreated = {
                    nav.navigate(BiometricOptIn) { popUpTo(nav.graph.id) { inclusive = true } }
                },
            )
        }
        composable<BiometricOptIn> {
            BiometricOptInScreen(
                onDone = {
                    nav.navigate(OnboardingDone) { popUpTo(nav.graph.id) { inclusive = true } }
                },
            )
        }
        composable<OnboardingDone> {
            // This value is read from the shared onboarding container, not passed as a navigation
            // argument.
            val imported = container.onboarding.imported
            OnboardingDoneScreen(
                imported = imported,
                onEnter = container.session::enterWallet,
            )
        }
    }
}
