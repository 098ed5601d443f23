/*
 * Covers the address book jobs: adding, validating, editing, deleting with undo and searching
 * contacts. It also covers picking a contact from the send screen's sheet, the lookalike-address
 * warning and the two-pane layout on a wide window. inBook launches the app, writes any seed
 * drafts straight into the container's book, then opens Settings and the book before running the
 * test block. Every test therefore starts on the book screen with its seed stored. row finds a
 * list entry by a description containing the name followed by a comma.
 */
package com.melrora.wallet.ui.addressbook

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrora.wallet.AppRule
import com.melrora.wallet.MainActivity
import com.melrora.wallet.WalletApplication
import com.melrora.wallet.debug.DebugHooks
import com.melrora.wallet.kit.addressbook.AddressBookDraft
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.xrp.XrpAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AddressBookJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Fixed addresses for the networks under test. other shares its first four hex digits after 0x
     * and its last four with the lookalike typed in the warning test.
     */
    private val eth = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"
    private val xrp = "rHsMGQEkVNJmpGWs8XUBoTBiAAbwxZN5v3"
    private val btc = "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu"
    private val other = "0x52908400098527886E0F7030069857D2E4169EE7"

    /** Opens the app on Home (test wallet, fake network, no lock), with [seed] entries saved, then the address book. */
    private fun inBook(vararg seed: AddressBookDraft, block: (ActivityScenario<MainActivity>) -> Unit) =
        app.launch(
            DebugHooks.EXTRA_IN_MEMORY_STORAGE to true,
            DebugHooks.EXTRA_TEST_WALLET to true,
            DebugHooks.EXTRA_MOCK_NETWORK to true,
            DebugHooks.EXTRA_SKIP_LOCK to true,
        ).use { scenario ->
            app.await(compose, hasText("Total balance"))
            // Seeds are added after Home shows, blocking until each add returns, so they are
            // stored before the book screen is opened.
            val book = ApplicationProvider.getApplicationContext<WalletApplication>().container.addressBook
            runBlocking { seed.forEach { book.add(it) } }
            click("Settings")
            app.await(compose, hasText("Address book"))
            click("Address book")
            // The on-device storage note marks the book screen as loaded before the block runs.
            app.await(compose, hasText("Your address book is stored only on this device."))
            block(scenario)
        }

    private fun await(text: String, substring: Boolean = false) = app.await(compose, hasText(text, substring = substring))
    /**
     * The trailing comma keeps a short name such as Alice from also matching a longer one such as
     * Alicia.
     */
    private fun row(name: String) = compose.onNode(hasContentDescription("$name,", substring = true), useUnmergedTree = true)
    private fun paste(text: String) {
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        // Empty text clears the clipboard instead of setting an empty clip, so the paste button
        // finds nothing to paste. Any other text is set as a plain-text clip before the button is
        // clicked.
        if (text.isEmpty()) clipboard.clearPrimaryClip() else clipboard.setPrimaryClip(ClipData.newPlainText("", text))
        compose.onNodeWithTag("field_paste", useUnmergedTree = true).performClick()
    }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun name(text: String) = compose.onNodeWithTag("address_book_name").performTextReplacement(text)
    private fun pickNetwork(label: String) {
        compose.onNodeWithTag("address_book_network").performClick()
        // The option is scrolled to first, because the network list can run past the visible part
        // of the dropdown.
        compose.onNodeWithText(label).performScrollTo().performClick()
    }

    @Test fun addsAnAllEvmContactFromTheEmptyBook() = inBook {
        await("No contacts yet")
        click("Add contact")
        await("New contact")
        name("Alice")
        pickNetwork("All EVM networks")
        // Choosing all EVM networks shows a note on which networks the address will cover.
        await("The address will be saved for", substring = true)
        paste(eth)
        click("Save")
        await("Alice saved")
        row("Alice").assertExists()
    }

    /**
     * Seeded with an Ethereum entry, so pasting the same address later on Ethereum triggers the
     * duplicate error.
     */
    @Test fun refusesEmptyInvalidDuplicateAndBadNames() = inBook(AddressBookDraft("Alice", Networks.ETHEREUM, eth)) {
        compose.onNode(hasContentDescription("Add contact")).performClick()
        await("New contact")
        // Saving the empty form flags the name and the address at once.
        click("Save")
        await("Enter a name.")
        compose.onNodeWithText("Enter an address.").assertExists()
        name("Bo\u0007b")
        await("The name has characters that aren't allowed.")
        // 41 characters is one over the limit of 40, so the counter reads 41/40.
        name("B".repeat(41))
        await("Use at most 40 characters.")
        compose.onNodeWithText("41/40").assertExists()
        name("Bob")
        paste("")
        await("Clipboard is empty")
        paste(eth)
        // The form starts on Bitcoin here, so an Ethereum address is flagged as belonging to the
        // wrong network.
        await("This address is for Ethereum, but you're sending on Bitcoin.")
        pickNetwork("Ethereum")
        // On Ethereum the address matches the seeded entry. Save is then refused, and the form
        // stays open.
        await("This address is already saved as Alice.")
        click("Save")
        compose.onNodeWithText("New contact").assertExists()
    }

    @Test fun xAddressCarriesItsTagIntoTheLockedTagField() = inBook {
        click("Add contact")
        await("New contact")
        name("Exchange")
        pickNetwork("XRP Ledger")
        // Builds an X-address from the classic address's account id with tag 7. Pasting it fills
        // the locked tag field with 7, and the form notes where the tag came from.
        paste(XrpAddress.xAddress(XrpAddress.accountIdOf(xrp)!!, 7))
        await("Tag 7 comes from the X-address.")
        compose.onNodeWithTag("memo_field").assert(hasText("7"))
        click("Save")
        await("Exchange saved")
        await("Tag: 7")
    }

    @Test fun editsAContact() = inBook(AddressBookDraft("Alice", Networks.ETHEREUM, eth)) {
        row("Alice").performClick()
        await("Edit contact")
        name("Alicia")
        click("Save")
        await("Alicia saved")
        row("Alicia").assertExists()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun deletesWithConfirmationAndUndo() = inBook(
        AddressBookDraft("Alice", Networks.ETHEREUM, eth),
        AddressBookDraft("Bob", Networks.BITCOIN, btc),
    ) {
        // Deleting from the list goes through the row's custom accessibility action and a
        // confirmation. Undo then restores the row.
        row("Alice").performCustomAccessibilityActionWithLabel("Delete")
        await("Delete Alice?")
        click("Delete")
        await("Contact deleted")
        row("Alice").assertDoesNotExist()
        click("Undo")
        app.await(compose, hasContentDescription("Alice,", substring = true))
        // Deleting from the form goes through its Delete contact button and the same confirmation.
        row("Bob").performClick()
        click("Delete contact")
        await("Delete Bob?")
        click("Delete")
        await("Contact deleted")
        row("Bob").assertDoesNotExist()
    }

    @Test fun ctrlFSearchesTheList() = inBook(
        AddressBookDraft("Alice", Networks.ETHEREUM, eth),
        AddressBookDraft("Bob", Networks.BITCOIN, btc),
    ) { scenario ->
        scenario.onActivity {
            // A Ctrl+F key-down sent to the activity must focus the search field, which the
            // matcher below finds as the focused node with a set-text action.
            it.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F, 0, KeyEvent.META_CTRL_ON))
        }
        val search = hasSetTextAction() and isFocused()
        app.await(compose, search)
        // bo matches only the Bitcoin contact, so the other row disappears. zz matches neither and
        // shows the empty message.
        compose.onNode(search).performTextReplacement("bo")
        row("Alice").assertDoesNotExist()
        row("Bob").assertExists()
        compose.onNode(search).performTextReplacement("zz")
        await("No contacts match \"zz\".")
    }

    /** From the address book back to Home, then Send on the asset [name] (as the asset picker reads it). */
    private fun sendOn(name: String) {
        compose.onNodeWithContentDescription("Back").performClick()
        click("Wallet")
        await("Send")
        click("Send")
        await("Search assets")
        compose.onAllNodes(hasContentDescription("$name on ", substring = true), useUnmergedTree = true).onLast().performClick()
        app.await(compose, hasTestTag("recipient_field"))
    }

    private fun openPicker() {
        compose.onNodeWithTag("field_address_book", useUnmergedTree = true).performClick()
        app.await(compose, hasTestTag("address_book_picker"))
    }

    @Test fun pickerSheetOffersOnlyTheNetworksContacts() = inBook(
        AddressBookDraft.forAllEvmNetworks("Alice", eth),
        AddressBookDraft("Carol", Networks.BITCOIN, btc),
    ) {
        sendOn("Ethereum")
        openPicker()
        row("Carol").assertDoesNotExist()
        // The all-EVM contact is offered on Ethereum, while the Bitcoin-only contact is absent
        // from the sheet.
        compose.onNodeWithText("Search contacts").performTextReplacement("zz")
        await("No contacts match \"zz\".")
        // Once text is typed, the field is found by that text and its set-text action rather than
        // by the placeholder.
        compose.onNode(hasSetTextAction() and hasText("zz")).performTextReplacement("ali")
        row("Alice").performClick()
        // Picking the contact fills the recipient field with its address and closes the sheet.
        app.await(compose, hasTestTag("recipient_field") and hasText(eth))
        compose.onNodeWithTag("address_book_picker").assertDoesNotExist()
    }

    @Test fun pickerSheetAddsAContactAndTheFormReportsBackToSend() = inBook {
        sendOn("XRP")
        openPicker()
        // With no XRP contacts the sheet shows its empty message. Its Add contact opens the form
        // with XRP Ledger already chosen, and saving returns to the send form.
        await("No saved addresses for XRP Ledger.")
        click("Add contact")
        await("New contact")
        compose.onNodeWithText("XRP Ledger").assertExists()
        name("Exchange")
        paste(xrp)
        click("Save")
        await("Exchange saved")
        compose.onNodeWithTag("recipient_field").assertExists()
    }

    @Test fun lookalikeWarningHighlightsTheDifferingCharacters() = inBook(AddressBookDraft("Exchange", Networks.ETHEREUM, other)) {
        // Keeps the saved address's first digits 5290 and last digits 9ee7 with 32 zeros in
        // between. The result has the same length and ends as the saved address but differs in the
        // middle.
        val entered = "0x5290" + "0".repeat(32) + "9ee7"
        sendOn("Ethereum")
        compose.onNodeWithTag("recipient_field").performTextReplacement(entered)
        await("Looks like Exchange, but it's a different address.")
        click("Continue")
        await("Check this address")
        // Reads the saved address's annotated text on the check screen. Its bold spans, joined,
        // must equal exactly those characters of the saved address that differ from the entered
        // one at the same index, ignoring case.
        val saved = compose.onNode(hasContentDescription(other), useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single()
        val bold = saved.spanStyles.filter { it.item.fontWeight == FontWeight.Bold }.joinToString("") { saved.substring(it.start, it.end) }
        assertEquals(other.filterIndexed { i, c -> !c.equals(entered[i], ignoreCase = true) }, bold)
        // Using the entered address stays disabled until the acknowledgement is ticked.
        compose.onNodeWithText("Use entered address").assertIsNotEnabled()
        click("I checked the address and want to use it")
        compose.onNodeWithText("Use entered address").assertIsEnabled()
    }

    /**
     * A 1000 dp wide window shows the list and the form side by side, with a placeholder in the
     * form pane until a row is chosen.
     */
    @OptIn(ExperimentalTestApi::class)
    @Config(qualifiers = "w1000dp-h800dp")
    @Test fun twoPanesShowTheFormBesideTheListAndRefuseDeletingAGoneEntry() = inBook(AddressBookDraft("Alice", Networks.ETHEREUM, eth)) {
        await("Select a contact to see its details")
        row("Alice").performClick()
        await("Edit contact")
        row("Alice").assertIsSelected()
        // The entry is deleted from the list while its form stays open. Deleting it again from
        // that form then reports a save failure.
        row("Alice").performCustomAccessibilityActionWithLabel("Delete")
        click("Delete")
        await("Contact deleted")
        click("Delete contact")
        await("Delete Alice?")
        click("Delete")
        await("Couldn't save the contact.")
    }

    /**
     * Matches any node that accepts SetText, which picks out editable text fields.
     */
    private fun hasSetTextAction() = SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)
}
