/*
 * Exercises the lock screen and the secure-storage error states. A wallet is launched with
 * in-memory storage, the test wallet and the fake network, and passcodes are typed through keypad
 * keys found by TestTags. unlock() waits for the keypad, types DebugHooks.TEST_PASSCODE and waits
 * for Home. confirmResetAndExpectWelcome() completes the erase dialog, optionally answers an auth
 * prompt in between, and expects Welcome with the reset notice. Time moves by idling the
 * Robolectric main looper, so auto-lock and lockout countdowns pass without real waiting. The last
 * two tests prepare disk or keystore state before a launch with no extras.
 */
package com.melrora.wallet.ui.lock

import android.app.Application
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.melrora.wallet.AppRule
import com.melrora.wallet.WalletApplication
import com.melrora.wallet.data.KeystoreSecureStore
import com.melrora.wallet.debug.DebugHooks
import com.melrora.wallet.stubs.AndroidKeyStoreStandIn
import com.melrora.wallet.ui.common.TestTags
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LockJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * There is no skip-lock extra, so each launch starts at the passcode screen.
     */
    private fun launchWallet() = app.launch(
        DebugHooks.EXTRA_IN_MEMORY_STORAGE to true,
        DebugHooks.EXTRA_TEST_WALLET to true,
        DebugHooks.EXTRA_MOCK_NETWORK to true,
    )

    /**
     * One key tap per character. Each character needs a keypad key tag, or the lookup fails.
     */
    private fun typePasscode(code: String) =
        code.forEach { compose.onNodeWithTag(TestTags.passcodeKey(it)).performClick() }

    private fun unlock() {
        // Key '2' being present marks the keypad as ready.
        app.await(compose, hasTestTag(TestTags.passcodeKey('2')))
        typePasscode(DebugHooks.TEST_PASSCODE)
        app.await(compose, hasText("Total balance"))
    }

    /**
     * Runs the main looper's scheduled work up to millis ahead on the virtual clock.
     */
    private fun idle(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    private fun confirmResetAndExpectWelcome(afterErase: () -> Unit = {}) {
        app.await(compose, hasText("Erase all data?"))
        // Replacement overwrites any text already in the field. "reset" enables the button here.
        compose.onNode(hasSetTextAction()).performTextReplacement("reset")
        compose.onNodeWithText("Erase everything").assertIsEnabled().performClick()
        // Runs after the erase tap and before Welcome is expected, for flows that ask for more
        // first.
        afterErase()
        app.await(compose, hasText("Your keys, your crypto"))
        app.await(compose, hasText("App reset"))
    }

    @Test fun autoLockRelocksOnlyAfterTheDelayInTheBackground() {
        launchWallet().use { scenario ->
            unlock()
            // ProcessLifecycleOwner dispatches ON_STOP 700 ms after the last activity stops.
            scenario.moveToState(Lifecycle.State.CREATED)
            // Ten seconds in the background is under the auto-lock delay, so Home is still shown
            // on return.
            idle(10_000)
            scenario.moveToState(Lifecycle.State.RESUMED)
            idle(500)
            compose.onNodeWithText("Total balance").assertExists()

            scenario.moveToState(Lifecycle.State.CREATED)
            // 61 s passes the delay, so on return the passcode screen is shown and Home is gone.
            idle(61_000)
            scenario.moveToState(Lifecycle.State.RESUMED)
            app.await(compose, hasText("Enter passcode"))
            compose.onNodeWithText("Total balance").assertDoesNotExist()
            unlock()
        }
    }

    @Test fun wrongPasscodesCountDownThenLockOutUntilTheCountdownEnds() {
        launchWallet().use {
            app.await(compose, hasTestTag(TestTags.passcodeKey('2')))
            // Four wrong entries count down 4, 3, 2, 1 attempts left. The fifth wrong entry below
            // starts the lockout.
            for (left in 4 downTo 1) {
                typePasscode("111111")
                app.await(compose, hasText("Attempts left: $left"))
            }
            typePasscode("111111")
            app.await(compose, hasText("Try again later"))
            app.await(compose, hasText("Try again in 1:00"))
            // During the lockout, the keypad keys are disabled.
            compose.onNodeWithTag(TestTags.passcodeKey('2')).assertIsNotEnabled()
            // Half the minute: "1:00" becomes "0:30". Another 30 s ends the countdown and the
            // passcode prompt returns.
            idle(30_000)
            app.await(compose, hasText("Try again in 0:30"))
            idle(30_000)
            app.await(compose, hasText("Enter passcode"))
            unlock()
        }
    }

    @Test fun forgotPasscodeResetsAfterTheTypedWordAndReturnsToWelcome() {
        launchWallet().use {
            app.await(compose, hasText("Forgot passcode?"))
            compose.onNodeWithText("Forgot passcode?").performClick()
            app.await(compose, hasText("To get back in, reset the app and import your wallets again with their recovery phrases."))
            compose.onNodeWithText("Reset wallet").performClick()
            app.await(compose, hasText("Erase all data?"))
            // A wrong word of full length is flagged and keeps the button off.
            compose.onNode(hasSetTextAction()).performTextReplacement("RESTE")
            app.await(compose, hasText("That doesn't match. Check the spelling."))
            compose.onNodeWithText("Erase everything").assertIsNotEnabled()
            // The helper then types the right word and the erase goes through.
            confirmResetAndExpectWelcome()
        }
    }

    @Test fun resetFromSettingsAsksForThePasscodeInTheAuthGateSheet() {
        launchWallet().use {
            unlock()
            // Both matchers together select the clickable Settings entry.
            compose.onNode(hasText("Settings") and hasClickAction()).performClick()
            app.await(compose, hasText("Reset wallet"))
            // performScrollTo brings the entry into view in the settings list before the tap.
            compose.onNode(hasText("Reset wallet") and hasClickAction()).performScrollTo().performClick()
            // Here the erase tap opens the auth gate. A wrong passcode costs one attempt, and the
            // right one lets the reset finish.
            confirmResetAndExpectWelcome {
                app.await(compose, hasText("Confirm to reset the app"))
                typePasscode("111111")
                app.await(compose, hasText("Attempts left: 4"))
                typePasscode(DebugHooks.TEST_PASSCODE)
            }
        }
    }

    @Test fun biometricButtonRaisesThePromptAndItsLockoutFallsBackToThePasscode() {
        // The shadow reports biometrics as available, so the guard can be enabled and the unlock
        // button shown.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        launchWallet().use {
            app.await(compose, hasTestTag(TestTags.passcodeKey('2')))
            val guard = ApplicationProvider.getApplicationContext<WalletApplication>().container.biometricGuard
            // Enables biometrics through the guard directly, with cipherForEnabling before
            // onEnabled, without going through the settings UI.
            runBlocking { guard.cipherForEnabling(); guard.onEnabled() }
            app.await(compose, hasContentDescription("Unlock with biometrics"))
            // A prompt is already current before any tap on the button.
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
            // Ending that session with the lockout error makes the screen fall back to the
            // passcode message.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked")
            app.await(compose, hasText("Too many attempts. Use your passcode."))
            // The button replays the prompt (cancelCurrentSession fails without one). The shadow's success result
            // carries no CryptoObject, which the code refuses (it needs the keystore-bound cipher): a device job.
            compose.onNode(hasContentDescription("Unlock with biometrics")).performClick()
            idle(200)
            // The replayed prompt is cancelled, and the passcode then unlocks.
            ShadowBiometricPrompt.cancelCurrentSession()
            unlock()
        }
    }

    @Test fun unreadableSecureStoreOffersRetryAndRetryLoadsAgain() {
        // The store's directory under noBackupFilesDir gets a wallets.bin holding
        // KeystoreSecureStore.FORMAT and two further bytes, which the launch below cannot load.
        val dir = File(context.noBackupFilesDir, KeystoreSecureStore.DIRECTORY).apply { mkdirs() }
        val list = File(dir, "wallets.bin").apply { writeBytes(byteArrayOf(KeystoreSecureStore.FORMAT, 12, 0)) }
        // No extras, so this launch reads the store on disk rather than in-memory storage.
        app.launch().use {
            app.await(compose, hasText("Couldn't access secure storage on this device."))
            compose.onNodeWithText("Reset wallet").assertExists()
            // Deleting the file before "Try again" makes the retry find no wallets and go to
            // Welcome.
            list.delete()
            compose.onNodeWithText("Try again").performClick()
            app.await(compose, hasText("Your keys, your crypto"))
        }
    }

    @Test fun invalidatedKeyOffersOnlyResetWhichReturnsToWelcome() {
        // Writes through the real store, so a wallets entry exists on disk.
        runBlocking { KeystoreSecureStore(context).write("wallets", "{}".toByteArray()) }
        AndroidKeyStoreStandIn.keys.clear()
        app.launch().use {
            app.await(compose, hasText("Your device's security settings changed, so the wallet key can't be used anymore. Restore your wallet with its recovery phrase."))
            // In this state only Reset wallet is offered, with no retry.
            compose.onNodeWithText("Try again").assertDoesNotExist()
            compose.onNodeWithText("Reset wallet").performClick()
            confirmResetAndExpectWelcome()
        }
    }
}
