/*
 * Walks the onboarding flows from Welcome: creating a wallet with its phrase check and passcode
 * rules, importing with suggestions, paste and a biometric fallback, refusing bad phrases,
 * re-importing an existing wallet and resetting from the lock screen. click() waits for a text and
 * then taps its node, passcode() waits for the keypad and taps one key per digit, and field() is
 * the single text field on screen. Each step waits for the message or screen it expects before the
 * next tap, so the steps follow the app's own pace.
 */
package com.melrora.wallet.ui.onboarding

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.melrora.wallet.AppRule
import com.melrora.wallet.debug.DebugHooks
import com.melrora.wallet.ui.common.TestTags
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * A 12-word phrase used for a valid import and, with one word changed, for the refused ones.
     */
    private val legal = "legal winner thank year wave sausage worth useful legal winner thank yellow"

    /**
     * Waiting first lets click be called right after a screen change.
     */
    private fun click(text: String) {
        app.await(compose, hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    private fun passcode(code: String) {
        app.await(compose, hasTestTag(TestTags.passcodeKey('0')))
        code.forEach { compose.onNodeWithTag(TestTags.passcodeKey(it)).performClick() }
    }

    /**
     * onNode expects exactly one node with a SetText action, so this fails if a screen shows more
     * than one field.
     */
    private fun field() = compose.onNode(hasSetTextAction())

    /**
     * Reaches import from Home: the active wallet's name opens the switcher, then "Add wallet" and
     * "Import wallet".
     */
    private fun importFromHome(activeWallet: String, phrase: String) {
        click(activeWallet)
        click("Add wallet")
        click("Import wallet")
        app.await(compose, hasSetTextAction())
        field().performTextInput(phrase)
        click("Import")
    }

    /** A choice of the spot check that is not [truth]. */
    private fun decoy(truth: String): String =
        compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
            .first { it.matches(Regex("[a-z]+")) && it != truth }

    @Test fun createWalletThroughPasscodeAndDoneToHome() {
        app.launch(DebugHooks.EXTRA_MOCK_NETWORK to true).use {
            click("Create new wallet")
            // The hint is shown before any box is ticked.
            compose.onNodeWithText("Tick every box to continue.").assertExists()
            listOf("I won't share my phrase with anyone.", "If I lose my recovery phrase, I lose my funds.",
                "I'll keep my phrase offline, on paper.").forEach { click(it) }
            click("Continue")
            click("Reveal phrase")
            app.await(compose, hasTestTag(TestTags.phraseWord(12)))
            // Keeps the part of each word's content description after ": ", giving the 12 words in
            // order.
            val words = (1..12).map { n ->
                compose.onNodeWithTag(TestTags.phraseWord(n), useUnmergedTree = true).fetchSemanticsNode()
                    .config[SemanticsProperties.ContentDescription].single().substringAfter(": ")
            }
            click("I've written it down")
            // Three spot checks. Each shows "Word #N" with N counted from 1, so the answer is
            // words[N - 1].
            repeat(3) { check ->
                app.await(compose, hasText("Word ${check + 1} of 3"))
                val position = compose.onAllNodesWithText("Word #", substring = true).fetchSemanticsNodes().single()
                    .config[SemanticsProperties.Text].single().text.substringAfter("#").toInt()
                // Only the first check taps a wrong word first, to see the error, before the right
                // one.
                if (check == 0) {
                    click(decoy(words[position - 1]))
                    app.await(compose, hasText("That's not the right word. Try again."))
                }
                click(words[position - 1])
            }
            // Passcode rules: a weak passcode and a mismatched confirmation are refused.
            app.await(compose, hasText("Create a passcode"))
            // "123456" is refused as too easy. "246813" is accepted, and "135792" is then refused
            // as a mismatched confirmation.
            passcode("123456")
            app.await(compose, hasText("This passcode is too easy to guess. Choose another one."))
            passcode("246813")
            app.await(compose, hasText("Confirm passcode"))
            passcode("135792")
            app.await(compose, hasText("Passcodes don't match. Try again."))
            // After the mismatch, both the passcode and its confirmation are typed again.
            passcode("246813")
            passcode("246813")
            // "Not now" skips the biometric offer.
            click("Not now")
            app.await(compose, hasText("Wallet created"))
            click("Open wallet")
            app.await(compose, hasText("Total balance"))
        }
    }

    @Test fun importWithSuggestionsAndPasteThenBiometricsToHome() {
        app.launch(DebugHooks.EXTRA_MOCK_NETWORK to true).use {
            click("Import wallet")
            app.await(compose, hasSetTextAction())
            // Typing "leg" offers "legal". Taking it writes the word followed by a space.
            field().performTextInput("leg")
            click("legal")
            field().assertTextContains("legal ", substring = true)
            val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
            // The pasted phrase has leading spaces and capitals, yet the count reads 12 words.
            clipboard.setPrimaryClip(ClipData.newPlainText("phrase", "  " + legal.uppercase()))
            click("Paste")
            app.await(compose, hasText("12 words"))
            // Pasting clears the clipboard.
            assertFalse(clipboard.hasPrimaryClip())
            click("Import")
            // The passcode, then its confirmation.
            passcode("246813")
            passcode("246813")
            // The prompt is a device: Robolectric's shadow drops the CryptoObject, so only a failed
            // prompt can be followed through (a success comes back without the cipher).
            click("Turn on biometrics")
            // Lets the prompt come up before the shadow's current session is ended with a lockout
            // error.
            ShadowLooper.idleMainLooper()
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked")
            // Tapping the fallback message, then "Not now", leaves biometrics off and finishes the
            // import.
            click("Too many attempts. Use your passcode.")
            click("Not now")
            app.await(compose, hasText("Wallet imported"))
            click("Open wallet")
            app.await(compose, hasText("Total balance"))
        }
    }

    @Test fun importRefusesEmptyShortUnknownAndBadChecksumPhrases() {
        app.launch(DebugHooks.EXTRA_IN_MEMORY_STORAGE to true, DebugHooks.EXTRA_MOCK_NETWORK to true).use {
            click("Import wallet")
            // Import with an empty field.
            click("Import")
            app.await(compose, hasText("Enter your recovery phrase."))
            // Each phrase gets its own message: a word count outside 12, 15, 18, 21 or 24 (here
            // 2), a word not in the list ("wavy" as word 5), and known words that still fail as a
            // phrase once the last word is changed.
            mapOf(
                "hello world" to "A recovery phrase has 12, 15, 18, 21 or 24 words. You entered 2.",
                legal.replace("wave", "wavy") to "Word 5 isn't a valid recovery word.",
                legal.replace("yellow", "winner") to "This phrase isn't valid. Check the words and their order.",
            ).forEach { (phrase, error) ->
                field().performTextReplacement(phrase)
                click("Import")
                app.await(compose, hasText(error))
            }
            // No refused phrase moves on to the passcode step.
            compose.onNodeWithText("Create a passcode").assertDoesNotExist()
        }
    }

    @Test fun importingAnExistingWalletOffersToSwitchToIt() {
        app.launch(
            DebugHooks.EXTRA_IN_MEMORY_STORAGE to true, DebugHooks.EXTRA_TEST_WALLET to true,
            DebugHooks.EXTRA_SKIP_LOCK to true, DebugHooks.EXTRA_MOCK_NETWORK to true,
        ).use {
            // Importing legal over the test wallet adds it as Wallet 2 and switches to it.
            importFromHome("Main wallet", legal)
            // The shell's notice covers the bottom bar for a moment.
            app.await(compose, hasText("Switched to Wallet 2"))
            // Polls until the notice has gone, so the next tap reaches the switcher.
            compose.waitUntil(10_000) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                compose.onAllNodesWithText("Switched to Wallet 2").fetchSemanticsNodes().isEmpty()
            }
            // The "abandon … about" phrase matches the existing Main wallet, so the app offers a
            // switch instead of a second copy.
            importFromHome("Wallet 2", "abandon ".repeat(11) + "about")
            app.await(compose, hasText("This wallet is already added as Main wallet."))
            click("Switch to this wallet")
            // Switching back shows Main wallet on Home.
            app.await(compose, hasText("Main wallet"))
            compose.onNodeWithText("Total balance").assertExists()
        }
    }

    @Test fun resetFromTheLockScreenShowsTheRemovedNoticeOnWelcome() {
        app.launch(
            DebugHooks.EXTRA_IN_MEMORY_STORAGE to true, DebugHooks.EXTRA_TEST_WALLET to true,
            DebugHooks.EXTRA_MOCK_NETWORK to true,
        ).use {
            click("Forgot passcode?")
            click("Reset wallet")
            app.await(compose, hasSetTextAction())
            // Upper-case "RESET" is accepted here, while the lock tests type "reset", so the word
            // match takes either case.
            field().performTextInput("RESET")
            click("Erase everything")
            app.await(compose, hasText("App reset"))
            // Welcome is back, with its create option, after the notice.
            compose.onNodeWithText("Create new wallet").assertExists()
        }
    }
}
