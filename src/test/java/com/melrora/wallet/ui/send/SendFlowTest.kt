/*
 * Drives the send flow of MainActivity under Robolectric by finding Compose semantics nodes by
 * text, content description and test tag. Most tests launch through the launch helper with
 * in-memory storage, the test wallet, the mock network and the lock skipped. One test instead runs
 * against ChainStandIn, and another calls PaymentUri.parse directly with no UI. The navigation
 * helpers chain together: openSend ends on the recipient step, toAmount continues to the amount
 * step, and toReview goes on to the review screen. Each helper ends by waiting for the text that
 * the next step relies on. The await helper prints the whole semantics tree before it rethrows a
 * failure, which makes failed waits readable in the test log.
 */
package com.melrora.wallet.ui.send

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.melrora.wallet.AppRule
import com.melrora.wallet.MainActivity
import com.melrora.wallet.debug.DebugHooks
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.stubs.ChainStandIn
import com.melrora.wallet.ui.common.TestTags
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The send flow from Home, on the test wallet over the mock network. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SendFlowTest {
    /**
     * AppRule has order 0, so it wraps the compose rule: it is set up before the compose rule and
     * torn down after it. The empty compose rule launches nothing itself; app.launch starts the
     * activity.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Recipients reused across tests. The flow treats btc as a valid Bitcoin address, while eth
     * serves both as an Ethereum recipient and as the wrong-network input for Bitcoin.
     */
    private val btc = "bc1qgkju4yvvtuz0s8vqn837q396jezu2h8ex7gk98"
    private val eth = "0x58a57ed9d8d624cbd12e2c467d34787555bb1b25"
    private val xrp = "rpaLPza5oxhJ7V8nFDwPm9F7kmZ16uc8do"

    /**
     * The four debug flags always come first, and the spread extras are appended after them, as
     * EXTRA_BROADCAST is in the broadcast tests.
     */
    private fun launch(vararg extras: Pair<String, Any>) = app.launch(
        DebugHooks.EXTRA_IN_MEMORY_STORAGE to true,
        DebugHooks.EXTRA_TEST_WALLET to true,
        DebugHooks.EXTRA_MOCK_NETWORK to true,
        DebugHooks.EXTRA_SKIP_LOCK to true,
        *extras,
    )

    /**
     * Any failure of the wait, timeouts included, dumps every root's unmerged tree and then
     * rethrows, so the test still fails with the original error.
     */
    private fun await(matcher: SemanticsMatcher) = try {
        app.await(compose, matcher)
    } catch (e: Throwable) {
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { dump(it) }
        throw e
    }

    /**
     * Prints the tree depth-first, one line per text, editable text or description, each followed
     * by the node's tag when it has one. For example, a node with text "Send" and tag "x" prints
     * "text: Send [x]".
     */
    private fun dump(node: SemanticsNode) {
        val c = node.config
        val tag = c.getOrNull(SemanticsProperties.TestTag)?.let { " [$it]" } ?: ""
        c.getOrNull(SemanticsProperties.Text)?.forEach { println("text: $it$tag") }
        c.getOrNull(SemanticsProperties.EditableText)?.let { println("edit: $it$tag") }
        c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("desc: $it$tag") }
        node.children.forEach { dump(it) }
    }

    /**
     * Clicks only the first match in the unmerged tree, so a matcher that hits several nodes does
     * not fail here.
     */
    private fun click(matcher: SemanticsMatcher) {
        await(matcher)
        compose.onAllNodes(matcher, useUnmergedTree = true).onFirst().performClick()
    }

    private fun click(text: String) = click(hasText(text))

    /**
     * Unlike click, this uses onNode on the merged tree, which fails unless the matcher finds
     * exactly one node.
     */
    private fun type(matcher: SemanticsMatcher, text: String) {
        await(matcher)
        compose.onNode(matcher).performTextClearance()
        compose.onNode(matcher).performTextInput(text)
    }

    /**
     * The ancestor check limits the match to the asset_picker, so an asset of the same name
     * elsewhere on screen, such as on Home, is not clicked.
     */
    private fun pickAsset(name: String) = click(hasText(name) and hasAnyAncestor(hasTestTag("asset_picker")))

    /** Home → Send → the asset → the recipient step. */
    private fun openSend(asset: String) {
        // This step starts from Home, so it must come right after launch or after a return to the
        // wallet.
        await(hasText("Total balance"))
        click("Send")
        pickAsset(asset)
        await(hasTestTag("recipient_field"))
    }

    /**
     * Ends on the amount step, which is recognised by its "Network fee" text.
     */
    private fun toAmount(asset: String, address: String) {
        openSend(asset)
        type(hasTestTag("recipient_field"), address)
        click("Continue")
        await(hasText("Network fee"))
    }

    /**
     * This always sends Bitcoin to btc. hasSetTextAction assumes the amount field is the only
     * editable node on that step.
     */
    private fun toReview(amount: String) {
        toAmount("Bitcoin", btc)
        type(hasSetTextAction(), amount)
        click("Review")
        await(hasText("Confirm and send"))
    }

    /**
     * The appearance of key '2' shows that the keypad is up, and then each character of the debug
     * passcode is tapped by its tag.
     */
    private fun authenticate() {
        await(hasTestTag(TestTags.passcodeKey('2')))
        DebugHooks.TEST_PASSCODE.forEach { compose.onNodeWithTag(TestTags.passcodeKey(it)).performClick() }
    }

    @Test fun sendsBitcoinThroughReviewAndPasscode() = launch().use {
        toReview("0.01")
        await(hasText("You send"))
        await(hasText(btc))
        click("Confirm and send")
        authenticate()
        await(hasText("Sent"))
        click("Back to wallet")
        await(hasText("Total balance"))
    }

    /** The real wiring against the chain stand-in: the sent transaction then shows as pending in Activity. */
    @Test fun sentTransactionShowsAsPendingInActivity() {
        // Funds and mines a block for this address, so the "balance 0.01" check below can pass
        // before the send starts.
        ChainStandIn.start().utxo("bitcoin").apply { fund("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu", 1_000_000); mine() }
        app.launch(
            DebugHooks.EXTRA_IN_MEMORY_STORAGE to true, DebugHooks.EXTRA_TEST_WALLET to true, DebugHooks.EXTRA_SKIP_LOCK to true,
        ).use {
            app.await(compose, hasContentDescription("Bitcoin on Bitcoin, balance 0.01", substring = true), 30_000)
            toReview("0.002")
            click("Confirm and send")
            authenticate()
            app.await(compose, hasText("Sent"), 30_000)
            click("Back to wallet")
            click("Activity")
            // After "Back to wallet" and the Activity tab, the sent transaction has to appear as
            // pending.
            app.await(compose, hasText("Pending"), 30_000)
            await(hasText("Sending BTC"))
        }
    }

    /** A token send on Solana to an address with no account for it names that account's cost on the review. */
    @Test fun reviewShowsTheSolanaTokenAccountCost() = launch().use {
        await(hasText("Total balance"))
        click("Send")
        // Typing "Solana" into the picker's own text field filters the list before USD Coin is
        // picked.
        type(hasSetTextAction() and hasAnyAncestor(hasTestTag("asset_picker")), "Solana")
        pickAsset("USD Coin")
        type(hasTestTag("recipient_field"), "9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM")
        click("Continue")
        await(hasText("Network fee"))
        type(hasSetTextAction(), "3.25")
        click("Review")
        await(hasText("Confirm and send"))
        // A substring match, because the cost line may carry more text around the token-account
        // amount.
        await(hasText("USDC token account: 0.00148844", substring = true))
    }

    /**
     * EXTRA_BROADCAST set to "rejected" makes the broadcast fail after authentication, which leads
     * to the failure page.
     */
    @Test fun rejectedBroadcastShowsTheFailurePage() = launch(DebugHooks.EXTRA_BROADCAST to "rejected").use {
        toReview("0.01")
        click("Confirm and send")
        authenticate()
        await(hasText("Transaction failed"))
    }

    /**
     * The "unknown" broadcast outcome leads to a separate page instead of success or failure.
     */
    @Test fun unknownBroadcastShowsTheUnknownPage() = launch(DebugHooks.EXTRA_BROADCAST to "unknown").use {
        toReview("0.01")
        click("Confirm and send")
        authenticate()
        await(hasText("Status unknown"))
    }

    /**
     * With 0.00001 BTC the review shows the high-fee warning, and confirming goes through an extra
     * "Send anyway" step before the passcode.
     */
    @Test fun highFeeAsksBeforeSending() = launch().use {
        toReview("0.00001")
        await(hasText("High network fee"))
        click("Confirm and send")
        click("Send anyway")
        authenticate()
        await(hasText("Sent"))
    }

    /**
     * Covers pasting an address, saving it to the address book, picking it back, and the lookalike
     * warning.
     */
    @Test fun pasteSaveToAddressBookPickAndLookalike() = launch().use {
        openSend("Bitcoin")
        // Tapping the asset's description from the recipient step reopens the picker, which
        // switches the send to Ethereum.
        click(hasContentDescription("Bitcoin", substring = true) and hasAnyAncestor(isRoot()))
        pickAsset("Ethereum")
        await(hasText("Send ETH"))
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        // The clip has a leading space, an inner space, a zero-width space and a newline. The next
        // await expects the field to hold the bare eth address, so the paste must strip all of
        // them.
        clipboard.setPrimaryClip(ClipData.newPlainText("a", " 0x58a57ed9 d8d624cbd12e2c467d34787555bb1b25\u200B\n"))
        click(hasTestTag("field_paste"))
        await(hasText(eth))
        click("Save to address book")
        type(hasTestTag("address_book_name"), "Exchange")
        click("Save")
        await(hasText("Exchange saved"))
        await(hasText("Exchange (", substring = true))
        click(hasTestTag("field_clear"))
        click(hasTestTag("field_address_book"))
        click(hasText("Exchange") and hasAnyAncestor(hasTestTag("address_book_picker")))
        // The match ignores case, so the check passes whatever letter case the field shows the
        // address in.
        await(hasText(eth, ignoreCase = true))
        // This address shares the saved one's first six and last four characters, which triggers
        // the lookalike warning.
        type(hasTestTag("recipient_field"), "0x58a5000000000000000000000000000000001b25")
        await(hasText("Looks like Exchange, but it's a different address."))
        click("Continue")
        // "Use saved address" swaps the lookalike for the saved entry, which the amount step then
        // names as "Exchange".
        click("Use saved address")
        await(hasText("Network fee"))
        await(hasText("Exchange"))
    }

    /**
     * Native graphics lets Robolectric decode the picked PNG into real pixels, which the QR reader
     * needs.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun missingTagAsksThenScannedImageFillsAddressTagAndAmount() = launch().use { scenario ->
        openSend("XRP")
        type(hasTestTag("recipient_field"), xrp)
        click("Continue")
        // Continuing to an XRP address without a destination tag asks for one first.
        await(hasText("No destination tag?"))
        click("Add tag")
        click(hasTestTag("field_scan"))
        click("Choose photo")
        // The scanned URI carries the address, a destination tag of 42 and an amount of 1.5. The
        // amount only appears after Continue.
        pickImage(scenario, qrPng("xrpl:$xrp?dt=42&amount=1.5"))
        await(hasText(xrp))
        await(hasText("42"))
        click("Continue")
        await(hasText("Amount filled in from the QR code."))
        await(hasText("1.5"))
    }

    @Test fun scannedLabelKeepsAnEmojiBesideAnEscape() {
        // %C3%A9 decodes as UTF-8 to é and %20 to a space, while the raw surrogate pair of the
        // emoji must pass through unchanged.
        val scanned = PaymentUri.parse("bitcoin:$btc?label=Caf%C3%A9%20\uD83C\uDF89", Assets.BTC) as PaymentUriResult.Ok
        assertEquals("Caf\u00E9 \uD83C\uDF89", scanned.payment.label)
    }

    /**
     * After the fiat toggle, MAX fills the balance with the fee taken out, shown here as
     * 0.01522554 on the mock network.
     */
    @Test fun amountSwitchesToFiatAndMax() = launch().use {
        toAmount("Bitcoin", btc)
        type(hasSetTextAction(), "0.01")
        await(hasText("≈ ", substring = true))
        click(hasContentDescription("Enter amount in USD"))
        await(hasText("USD"))
        click("MAX")
        await(hasText("The network fee is taken from this amount."))
        await(hasText("0.01522554"))
    }

    @Test fun feeTiersDetailsAndCustomFee() = launch().use {
        toAmount("Bitcoin", btc)
        type(hasSetTextAction(), "0.01")
        click("Fast")
        await(hasText("~10 min", substring = true))
        click(hasTestTag("fee_summary"))
        await(hasText("Speed"))
        // Several nodes read "Slow", so the last one in the tree is clicked.
        compose.onAllNodes(hasText("Slow"), useUnmergedTree = true).onLast().performClick()
        await(hasText("~1 hour", substring = true))
        click(hasTestTag("fee_custom"))
        // The tag expands to "custom_fee_fee_rate".
        val rate = hasTestTag(TestTags.customFeeField("fee_rate"))
        // A rate of 0 is below the minimum, which disables Apply. The value 30 then passes the
        // minimum but draws the overpaying warning.
        type(rate, "0")
        await(hasText("The minimum is", substring = true))
        compose.onNode(hasText("Apply")).assertIsNotEnabled()
        type(rate, "30")
        await(hasText("This fee is above the fast rate. You may be overpaying."))
        click("Apply")
        await(hasText("Custom · ", substring = true))
    }

    /**
     * Covers three refusals in turn: a malformed address, an address on another network, and an
     * amount above the balance.
     */
    @Test fun refusesInvalidAddressWrongNetworkAndAmountAboveBalance() = launch().use {
        openSend("Bitcoin")
        type(hasTestTag("recipient_field"), "bc1notanaddress")
        click("Continue")
        await(hasText("This isn't a valid Bitcoin address."))
        type(hasTestTag("recipient_field"), eth)
        click("Continue")
        await(hasText("This address is for Ethereum, but you're sending on Bitcoin."))
        type(hasTestTag("recipient_field"), btc)
        click("Continue")
        type(hasSetTextAction(), "5")
        await(hasText("Not enough BTC."))
        click("Review")
        await(hasText("Not enough BTC."))
        // Review stays blocked, so the review screen's confirm button never appears.
        compose.onNodeWithText("Confirm and send").assertDoesNotExist()
    }

    /**
     * Encodes text as a 400×400 QR, paints true modules black on white, and serves the PNG bytes
     * from a content URI through the shadow content resolver.
     */
    private fun qrPng(text: String): Uri {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        // A picked photo is a content URI; its provider hands out the bytes.
        val uri = Uri.parse("content://com.example.photos/qr.png")
        // The supplier builds a fresh stream on each open, so the image can be read more than
        // once.
        shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver)
            .registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        // This URI is meant only to be handed to pickImage.
        return uri
    }

    /** The photo picker's answer, as the system would give it. */
    private fun pickImage(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult
        // This returns RESULT_OK with the URI as data to the last activity started for result, so
        // "Choose photo" must be clicked first.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}
