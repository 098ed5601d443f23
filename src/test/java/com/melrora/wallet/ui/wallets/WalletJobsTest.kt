/*
 * Drives the Settings → Wallets screens through Compose test finders under Robolectric, and checks
 * both what the screens show and what the container's wallet store holds afterwards. Each test
 * launches the app on Home and may add extra inactive wallets straight into the store. It then
 * moves through the screens by clicking texts and waiting for the next screen's marker text or
 * tag. The helpers build on one another: openWallet goes through openWallets, delete and
 * lockAndUnlock end in passcode, and every wait runs through AppRule.await so the main looper's
 * clock moves while polling. settle instead moves the Compose clock, between steps whose snackbar
 * would cover the next button.
 */
package com.melrora.wallet.ui.wallets

import android.content.ClipboardManager
import android.content.ClipDescription
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrora.wallet.AppRule
import com.melrora.wallet.MainActivity
import com.melrora.wallet.WalletApplication
import com.melrora.wallet.debug.DebugHooks
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.MnemonicParseResult
import com.melrora.wallet.ui.common.TestTags
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Settings → Wallets jobs on the test wallet (mock network, in-memory, unlocked at start). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@OptIn(ExperimentalTestApi::class)
class WalletJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Twelve space-separated words; the backup test splits it and maps each "Word #n" prompt to
     * index n - 1.
     */
    private val phrase = "legal winner thank year wave sausage worth useful legal winner thank yellow"
    /**
     * A getter, so each use reads the container of the Application current at that moment rather
     * than one captured when the test object was built.
     */
    private val container get() = ApplicationProvider.getApplicationContext<WalletApplication>().container
    /**
     * Names in the store's order, which the reorder and delete checks compare as whole lists.
     */
    private fun names() = container.wallets.state.value.wallets.map { it.name }

    /** The app on Home with the test wallet. */
    private fun launch() = app.launch(
        DebugHooks.EXTRA_IN_MEMORY_STORAGE to true,
        DebugHooks.EXTRA_TEST_WALLET to true,
        DebugHooks.EXTRA_MOCK_NETWORK to true,
        DebugHooks.EXTRA_SKIP_LOCK to true,
    ).also { await(hasText("Total balance")) }

    /** Another stored wallet, not active (the set-up for jobs that need several). */
    private fun seed(name: String, backedUp: Boolean, words: String? = null) = runBlocking {
        // A given phrase must parse as valid, otherwise the cast throws; with none, a freshly
        // generated mnemonic is used.
        val mnemonic = words?.let { (Mnemonic.parse(it) as MnemonicParseResult.Valid).mnemonic } ?: Mnemonic.generate()
        // runBlocking waits for the add to finish, so the wallet is already stored when the list
        // is opened; activate = false leaves the active wallet unchanged.
        container.wallets.add(mnemonic, backedUp, name, activate = false)
    }

    private fun await(matcher: SemanticsMatcher) = app.await(compose, matcher, 20_000)
    /**
     * onNodeWithText must match exactly one node, so a text shown twice makes the click fail.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Lets a snackbar over the bottom buttons time out. */
    private fun settle() = compose.mainClock.advanceTimeBy(5_000)

    /**
     * Needs a screen where "Settings" is clickable; returns once the list's tag is in the tree.
     */
    private fun openWallets() {
        click("Settings")
        await(hasText("Wallets"))
        click("Wallets")
        await(hasTestTag("wallets_list"))
    }

    private fun openWallet(name: String) {
        openWallets()
        // substring because a row's text carries more than the name; hasClickAction picks the row
        // itself rather than its inner text.
        compose.onNode(hasText(name, substring = true) and hasClickAction()).performClick()
        await(hasText("Rename"))
    }

    private fun passcode() {
        // The '2' key appearing is taken as the keypad being up; then each character of
        // TEST_PASSCODE taps the key tagged for it.
        await(hasTestTag(TestTags.passcodeKey('2')))
        DebugHooks.TEST_PASSCODE.forEach { compose.onNodeWithTag(TestTags.passcodeKey(it)).performClick() }
    }

    /** Leaves the app for longer than the auto-lock delay, comes back and unlocks. */
    private fun lockAndUnlock(scenario: ActivityScenario<MainActivity>) {
        // CREATED stops the activity as leaving the app would; 61 s of main-looper time then pass
        // before it resumes, and the lock screen must appear.
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        scenario.moveToState(Lifecycle.State.RESUMED)
        await(hasText("Enter passcode"))
        passcode()
    }

    private fun delete(typed: String) {
        click("Delete wallet")
        await(hasText("Type DELETE to confirm"))
        // The confirm dialog's only text field.
        compose.onNode(hasSetTextAction()).performTextInput(typed)
        settle()
        // Both the detail screen's button and the dialog's confirm button read "Delete wallet";
        // the last match is the confirm button.
        compose.onAllNodesWithText("Delete wallet").onLast().performClick()
        passcode()
    }

    @Test fun listShowsBadgesAndBothReordersPersist() {
        launch().use {
            seed("Spare", backedUp = false)
            openWallets()
            await(hasText("Active"))
            await(hasText("Not backed up"))
            compose.onNode(hasText("Main wallet", substring = true) and hasClickAction())
                .performCustomAccessibilityActionWithLabel("Move down")
            // The move is announced through a content description naming the new position.
            await(hasContentDescription("Main wallet moved to position 2"))
            // The seeded order [Main wallet, Spare] with Main moved down one place gives [Spare,
            // Main wallet].
            assertEquals(listOf("Spare", "Main wallet"), names())
            // Dragging Spare's handle 110 px down over 600 ms puts it back below Main wallet.
            compose.onNodeWithContentDescription("Reorder Spare", useUnmergedTree = true)
                .performTouchInput { swipe(center, center + Offset(0f, 110f), 600) }
            // Leaving and reopening the list shows the drag's order was stored, not only drawn.
            compose.onNodeWithContentDescription("Back").performClick()
            click("Wallets")
            await(hasTestTag("wallets_list"))
            assertEquals(listOf("Main wallet", "Spare"), names())
        }
    }

    /**
     * A created wallet and an imported one each become active, as "Wallet 2" and "Wallet 3". The
     * switcher then lists all three with totals, and choosing Main wallet makes it active again.
     */
    @Test fun addByCreateAndImportThenSwitch() {
        launch().use {
            openWallets()
            click("Add wallet")
            compose.onNodeWithText("Create new wallet", substring = true).performClick()
            // The first three toggles, fetched afresh by index each time, must all be checked
            // before Continue.
            repeat(3) { compose.onAllNodes(isToggleable())[it].performClick() }
            click("Continue")
            click("Reveal phrase")
            click("I've written it down")
            // Skip leaves backup verification out, so the wallet is added without it.
            click("Skip")
            await(hasText("Switched to Wallet 2"))
            // Lets the "Switched to" snackbar time out before Settings is clicked.
            settle()
            openWallets()
            click("Add wallet")
            compose.onNodeWithText("Import wallet", substring = true).performClick()
            await(hasText("Enter the recovery phrase of the wallet you want to import."))
            compose.onNode(hasSetTextAction()).performTextInput(phrase)
            click("Import")
            await(hasText("Switched to Wallet 3"))
            settle()
            // Tapping the active wallet's name opens the screen marked by "Manage wallets".
            compose.onNode(hasText("Wallet 3") and hasClickAction()).performClick()
            await(hasText("Manage wallets"))
            // Each row carries its wallet's total (the open one once its balances are read).
            for (name in listOf("Main wallet", "Wallet 2", "Wallet 3")) {
                // This wait uses the merged tree: the name and the "$" total are separate texts
                // that only the merged row node holds together.
                compose.waitUntil(20_000) {
                    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                    compose.onAllNodes(hasText(name) and hasText("$", substring = true)).fetchSemanticsNodes().isNotEmpty()
                }
            }
            click("Main wallet")
            await(hasText("Switched to Main wallet"))
            // Checked in the store, not only through the snackbar.
            assertEquals("Main wallet", container.wallets.state.value.active?.name)
        }
    }

    /**
     * The test wallet plus 19 seeded ones ("Extra 2" to "Extra 20") make 20, the limit.
     */
    @Test fun addingStopsAtTwentyWallets() {
        launch().use {
            repeat(19) { seed("Extra ${it + 2}", backedUp = true) }
            openWallets()
            // The limit notice can lie below the visible rows, so the list is scrolled to it
            // first.
            compose.onNodeWithTag("wallets_list").performScrollToNode(hasText("You can have up to 20 wallets."))
            compose.onNode(hasText("Add wallet", substring = true) and hasClickAction()).assertIsNotEnabled()
            // The toolbar icon, found by its description, is disabled as well as the row.
            compose.onNodeWithContentDescription("Add wallet").assertIsNotEnabled()
        }
    }

    // Robolectric freezes on a dialog holding a text field in windows wider than 320 dp (robolectric#8460).
    @Config(qualifiers = "w320dp-h891dp")
    @Test fun renameRefusesBadNamesAndSavesAGoodOne() {
        launch().use {
            openWallet("Main wallet")
            click("Rename")
            await(hasText("Rename wallet"))
            val field = compose.onNode(hasSetTextAction())
            // An empty name gives "Enter a name."; after that, 31 characters is one over the 30
            // limit.
            field.performTextClearance()
            click("Save")
            await(hasText("Enter a name."))
            field.performTextInput("x".repeat(31))
            await(hasText("Use at most 30 characters."))
            field.performTextClearance()
            field.performTextInput("Bad\u0007name")
            await(hasText("The name has characters that aren't allowed."))
            click("Save")
            assertEquals(listOf("Main wallet"), names())
            field.performTextClearance()
            // Saved as "Savings pot": the outer spaces are trimmed and the inner run of three
            // spaces becomes one.
            field.performTextInput("  Savings   pot ")
            click("Save")
            await(hasText("Wallet renamed"))
            assertEquals(listOf("Savings pot"), names())
            await(hasText("Phantom compatible"))
        }
    }

    @Test fun deleteWantsTheWordAndThePasscode() {
        launch().use {
            seed("Spare", backedUp = true)
            seed("Old", backedUp = false)
            openWallet("Old")
            click("Delete wallet")
            await(hasText("Type DELETE to confirm"))
            // "DELATE" gives the mismatch text and keeps the confirm button disabled; lower-case
            // "delete" is then accepted, so the match ignores case.
            compose.onNode(hasSetTextAction()).performTextInput("DELATE")
            await(hasText("That doesn't match. Check the spelling."))
            compose.onAllNodesWithText("Delete wallet").onLast().assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextClearance()
            compose.onNode(hasSetTextAction()).performTextInput("delete")
            compose.onAllNodesWithText("Delete wallet").onLast().assertIsEnabled().performClick()
            // Deleting also asks for the passcode.
            passcode()
            await(hasText("Old deleted"))
            await(hasText("Each wallet has its own recovery phrase."))
            // Deleting the inactive "Old" leaves the other two in their order.
            assertEquals(listOf("Main wallet", "Spare"), names())
            compose.onNode(hasText("Main wallet", substring = true) and hasClickAction()).performClick()
            await(hasText("Rename"))
            // Deleting the active wallet makes the remaining "Spare" active.
            delete("DELETE")
            await(hasText("Main wallet deleted"))
            assertEquals("Spare", container.wallets.state.value.active?.name)
        }
    }

    @Test fun deletingTheLastWalletReturnsToWelcome() {
        launch().use {
            openWallet("Main wallet")
            delete("DELETE")
            // With no wallet left, the app shows the welcome screen and the store is empty.
            await(hasText("Your keys, your crypto"))
            assertTrue(names().isEmpty())
        }
    }

    @Test fun verifyBackupChecksThreeWordsAndMarksTheWallet() {
        val words = phrase.split(" ")
        launch().use {
            // Spare is seeded from phrase, so the test knows every word it will be quizzed on.
            seed("Spare", backedUp = false, words = phrase)
            openWallet("Spare")
            click("Verify backup")
            click("Show recovery phrase")
            passcode()
            await(hasText("Reveal phrase"))
            click("Reveal phrase")
            // The twelfth word's description marks the phrase as shown.
            await(hasContentDescription("Word 12: yellow"))
            click("I've written it down")
            repeat(3) {
                await(hasText("Word #", substring = true))
                // Each prompt reads like "Word #3". The number after "#" counts from 1, so "Word
                // #3" picks words[2], and the first node with that text is tapped.
                val label = compose.onNode(hasText("Word #", substring = true)).fetchSemanticsNode()
                    .config[SemanticsProperties.Text].first().text
                compose.onAllNodesWithText(words[label.substringAfter("#").toInt() - 1])[0].performClick()
            }
            await(hasText("Backup verified"))
            await(hasText("Rename"))
            // The "Not backed up" badge disappears and the stored flag turns true.
            compose.onNodeWithText("Not backed up").assertDoesNotExist()
            assertTrue(container.wallets.state.value.wallets.single { it.name == "Spare" }.backedUp)
        }
    }

    @Test fun recoveryPhraseHidesAgainOnLock() {
        launch().use { scenario ->
            openWallet("Main wallet")
            click("Recovery phrase")
            click("Show recovery phrase")
            passcode()
            await(hasText("Reveal phrase"))
            click("Reveal phrase")
            // The test wallet's phrase counts as shown once word 12 carries its description.
            await(hasContentDescription("Word 12: about"))
            lockAndUnlock(scenario)
            // After the lock, the screen is back at its "Show recovery phrase" gate and no word is
            // left in the tree.
            await(hasText("Show recovery phrase"))
            compose.onNodeWithTag(TestTags.phraseWord(12)).assertDoesNotExist()
        }
    }

    @Test fun privateKeysAfterWarningRevealCopyAndReauthenticate() {
        // The expected text of the first key in the list, compared both on screen and on the
        // clipboard.
        val btcKey = "KyZpNDKnfs94vbrwhJneDi77V6jF64PWPF8x5cdJb8ifgg2DUc9d"
        launch().use { scenario ->
            openWallet("Main wallet")
            click("Private keys")
            click("Show private keys")
            passcode()
            await(hasText("Keep your keys secret"))
            // The show button stays disabled until the warning's acknowledgement is tapped.
            compose.onNodeWithText("Show private keys").assertIsNotEnabled()
            click("I understand that anyone with a private key can take the funds.")
            click("Show private keys")
            await(hasText("Ethereum and EVM networks"))
            // Only the first key is revealed and copied.
            compose.onAllNodes(hasContentDescription("Reveal private key"))[0].performClick()
            await(hasText(btcKey))
            compose.onAllNodes(hasContentDescription("Copy private key"))[0].performClick()
            await(hasText("Private key copied"))
            val clip = ApplicationProvider.getApplicationContext<WalletApplication>()
                .getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals(btcKey, clip.getItemAt(0).text.toString())
            // EXTRA_IS_SENSITIVE in the clip description's extras marks the copied key as
            // sensitive content.
            assertTrue(clip.description.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
            lockAndUnlock(scenario)
            // After the lock, the key list is shown again but the revealed key is hidden.
            await(hasText("Ethereum and EVM networks"))
            compose.onNodeWithText(btcKey).assertDoesNotExist()
        }
    }
}
