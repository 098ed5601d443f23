/*
 * Runs the asset jobs from Home on the test wallet. home launches on the mock network and waits
 * for the Bitcoin row. homeOnStandIn leaves the mock network extra out, so the app's service talks
 * to a ChainStandIn that each such test sets up before launching. node, tap and gone work on the
 * unmerged tree and take the first match. list is the first scrollable node with item keys, which
 * tests scroll by key. Tests that leave Manage assets go through backHome, which waits until Home
 * is back and the search field has left the tree.
 */
package com.melrora.wallet.ui.assets

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.melrora.wallet.AppRule
import com.melrora.wallet.debug.DebugHooks
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.MnemonicParseResult
import com.melrora.wallet.kit.service.fake.FakeWalletService
import com.melrora.wallet.stubs.ChainStandIn
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The asset jobs from Home on the test wallet: asset detail, manage assets, custom and detected tokens. The mock network
 * serves most; what the fake service never reports (detected unknown tokens, account states, a contract without code)
 * runs on the real service against the chain stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AssetJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private val clipboard get() = context.getSystemService(ClipboardManager::class.java)!!

    private fun home(vararg extras: Pair<String, Any>) = app.launch(
        DebugHooks.EXTRA_IN_MEMORY_STORAGE to true, DebugHooks.EXTRA_TEST_WALLET to true,
        DebugHooks.EXTRA_MOCK_NETWORK to true, DebugHooks.EXTRA_SKIP_LOCK to true, *extras,
    ).also { see("Bitcoin") }

    private fun see(text: String) = app.await(compose, hasText(text))
    private fun node(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).onFirst()
    private fun tap(m: SemanticsMatcher) = node(m).performClick()
    /**
     * Waits for the text to appear, then clicks the first unmerged node that carries it.
     */
    private fun tap(text: String) = see(text).also { tap(hasText(text)) }
    /**
     * Finds the Show on Home switch whose parent contains the row text. The parent match ties a
     * switch to its row, since the switches share one content description.
     */
    private fun switch(row: String) =
        compose.onNode(hasContentDescription("Show on Home") and hasParent(hasText(row, substring = true))).performClick()
    /**
     * Polls in 100 ms looper steps for up to 10 seconds until no node matches; otherwise waitUntil
     * fails the test.
     */
    private fun gone(m: SemanticsMatcher) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }
    private fun list() = compose.onAllNodes(hasScrollToKeyAction()).onFirst()
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Reads the next intent Robolectric recorded. orEmpty turns missing data into an empty string,
     * so the contains checks simply fail.
     */
    private fun openedUrl() = shadowOf(context).nextStartedActivity.dataString.orEmpty()
    private fun backHome() {
        tap(hasContentDescription("Back"))
        app.await(compose, hasContentDescription("Manage assets"))
        gone(hasText("Search assets"))
    }
    private fun manage() {
        tap(hasContentDescription("Manage assets"))
        see("Search assets")
    }

    @Test fun assetDetailShowsHoldingChartAddressAndPagedHistory() {
        home().use {
            tap("Bitcoin")
            see("History")
            // The holding, its fiat value and the price statistics must all be shown on the
            // detail.
            listOf("0.015234\u00A0BTC", "$1,279.12", "Price", "High", "Low", "7-day change").forEach(::see)
            node(hasContentDescription("Price chart")).assertExists()
            val address = "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu"
            tap(hasContentDescription("Copy address"))
            see("Address copied")
            assertEquals(address, clipboard.primaryClip!!.getItemAt(0).text)
            tap("View address in explorer")
            assertTrue(openedUrl().contains(address))
            // The footer loads the older page once it shows: rows 5-9 come after the first five.
            list().performScrollToKey("end")
            see("+0.2\u00A0BTC")
            // Scrolls back to the item keyed home to reach the Show on Home switch. Turning it off
            // and going back removes Bitcoin from Home.
            list().performScrollToKey("home")
            tap("Show on Home")
            tap(hasContentDescription("Back"))
            // Waiting for the Ethereum row first ensures Home has been drawn before checking that
            // the Bitcoin row is gone.
            app.await(compose, hasContentDescription("Ethereum on Ethereum", substring = true))
            gone(hasContentDescription("Bitcoin on Bitcoin", substring = true))
        }
    }

    @Test fun frozenTokenBlocksSendAndItsContractCopiesAndOpensInTheExplorer() {
        // The frozen-assets extra freezes the asset with this id, so its detail shows the frozen
        // notice and a disabled Send.
        home(DebugHooks.EXTRA_FROZEN_ASSETS to "usdt-erc20").use {
            list().performScrollToNode(hasContentDescription("Tether USD on Ethereum", substring = true))
            tap("Tether USD")
            see("This token is frozen by its issuer and can't be moved.")
            node(hasText("Frozen")).assertExists()
            compose.onNodeWithText("Send").assertIsNotEnabled()
            val contract = "0xdAC17F958D2ee523a2206206994597C13D831ec7"
            // The contract actions sit under the item keyed details, further down the list.
            list().performScrollToKey("details")
            tap(hasContentDescription("Copy contract address"))
            see("Contract address copied")
            assertEquals(contract, clipboard.primaryClip!!.getItemAt(0).text)
            tap("View token in explorer")
            // The match ignores case, so the check also passes when the explorer link carries the
            // contract in another letter case.
            assertTrue(openedUrl().contains(contract, ignoreCase = true))
        }
    }

    @Test fun manageSearchFilterEnableAndHideZeroBalances() {
        home().use {
            manage()
            // zzz matches nothing. usdt keeps only Tether rows, one of them on TRON, and drops
            // Bitcoin.
            compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
            see("Try another name or symbol.")
            compose.onNode(hasSetTextAction()).performTextReplacement("usdt")
            see("Tether USD · TRON")
            gone(hasText("Bitcoin · Bitcoin"))
            tap(hasContentDescription("Clear search"))
            // The Solana network chip filters the list to Solana assets, and All networks restores
            // the full list.
            node(hasText("Solana")).performScrollTo().performClick()
            see("USD Coin · Solana")
            gone(hasText("Bitcoin · Bitcoin"))
            node(hasText("All networks")).performScrollTo().performClick()
            see("Bitcoin · Bitcoin")
            // Ethereum off Home, USDT on BNB Smart Chain on.
            switch("Ethereum · Ethereum")
            see("Hidden from Home")
            // Scrolls by the item key first, so the BNB Smart Chain row is composed before its
            // switch is looked up.
            list().performScrollToKey("av:usdt-bsc")
            switch("Tether USD · BNB Smart Chain")
            see("Shown on Home")
            backHome()
            gone(hasContentDescription("Ethereum on Ethereum", substring = true))
            list().performScrollToNode(hasContentDescription("Tether USD on BNB Smart Chain", substring = true))
            // Zero balances hidden: USD Coin leaves Home.
            manage()
            // Hiding zero balances removes the empty USD Coin row from Home, while the held Tether
            // on TRON stays.
            tap("Hide zero balances")
            backHome()
            list().performScrollToNode(hasContentDescription("Tether USD on TRON", substring = true))
            gone(hasContentDescription("USD Coin on Ethereum", substring = true))
        }
    }

    /** Waits until the rows with these texts stand in this order from the top. */
    private fun order(vararg rows: String) =
        compose.waitUntil(5_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            val tops = rows.map { compose.onAllNodes(hasText(it), true).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top }
            tops.all { it != null } && tops.zipWithNext().all { (a, b) -> a!! < b!! }
        }

    @OptIn(ExperimentalTestApi::class)
    @Test fun manageReorderByMoveActionAndDragPersists() {
        home().use {
            manage()
            // Move down on Bitcoin, the first row, swaps it with Ethereum.
            compose.onNode(hasText("Bitcoin · Bitcoin")).performCustomAccessibilityActionWithLabel("Move down")
            order("Ethereum · Ethereum", "Bitcoin · Bitcoin", "Tether USD · Ethereum")
            // Ethereum is now first: drag its handle two rows down.
            node(hasContentDescription("Reorder asset")).performTouchInput {
                // Thirty moves of a fifth of the handle's height each drag it six handle heights
                // down, which moves Ethereum two rows lower here.
                down(center)
                repeat(30) { moveBy(Offset(0f, height * 0.2f)) }
                up()
            }
            order("Bitcoin · Bitcoin", "Tether USD · Ethereum", "Ethereum · Ethereum")
            // Leaving the screen and reopening it must show the same order, which checks that the
            // reorder is kept.
            backHome()
            manage()
            order("Bitcoin · Bitcoin", "Tether USD · Ethereum", "Ethereum · Ethereum")
        }
    }

    @Test fun addImpostorCustomTokenWithAcknowledgementThenRemoveIt() {
        home().use {
            manage()
            tap(hasContentDescription("Add custom token"))
            see("Add token")
            // Pasting this contract puts up the impostor warning and keeps Add token disabled
            // until the acknowledgement is ticked.
            clipboard.setPrimaryClip(ClipData.newPlainText("contract", "0x000000000000000000000000000000000000dead"))
            tap(hasContentDescription("Paste contract address"))
            see("Possible impostor")
            compose.onNodeWithText("Add token").assertIsNotEnabled()
            node(hasText("I understand", substring = true)).performScrollTo().performClick()
            compose.onNodeWithText("Add token").assertIsEnabled()
            tap("Add token")
            see("Search assets")
            // The added token's row is found by its key, which is built from network and contract.
            // Its Unverified badge explains itself when tapped.
            list().performScrollToKey("on:custom:ethereum:0x000000000000000000000000000000000000dead")
            tap("Unverified")
            see("This token isn't verified. Check the contract address before you trust it.")
            tap(hasContentDescription("More actions"))
            // Removing the only custom token leaves the empty custom-token message.
            tap("Remove token")
            see("Remove token?")
            tap("Remove")
            see("You haven't added any custom tokens.")
        }
    }

    @Test fun addCustomTokenRefusesBadAddressesAndEnablesTheListedToken() {
        home().use {
            manage()
            tap(hasContentDescription("Add custom token"))
            see("Add token")
            // Validation reruns on each replacement. A short hex string is invalid for Ethereum,
            // and a TRON-format address is reported as TRON's.
            field("Contract address").performTextReplacement("0x123")
            see("This isn't a valid Ethereum address.")
            field("Contract address").performTextReplacement("TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t")
            see("This address belongs to TRON.")
            tap(hasText("Network"))
            tap("BNB Smart Chain")
            // On BNB Smart Chain this contract is already in the token list, so the form offers to
            // turn the listed token on instead.
            field("Contract address").performTextReplacement("0x55d398326f99059fF775485246999027B3197955")
            see("USDT is already in the token list.")
            // No camera here: the scanner offers a photo from the system picker.
            tap(hasContentDescription("Scan contract QR code"))
            tap("Choose photo")
            // Robolectric records the picker intent, which must carry the system photo picker
            // action.
            assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(context).nextStartedActivity.action)
            tap(hasContentDescription("Close"))
            tap("Turn on the listed token instead")
            see("Search assets")
            backHome()
            list().performScrollToNode(hasContentDescription("Tether USD on BNB Smart Chain", substring = true))
        }
    }

    /**
     * Derives accounts with a fresh fake service from the phrase of eleven abandon words plus
     * about, then returns the address for one network. The cast throws if the phrase does not
     * parse.
     */
    private fun own(network: Network) = FakeWalletService().deriveAccounts(
        (Mnemonic.parse(List(11) { "abandon" }.joinToString(" ") + " about") as MnemonicParseResult.Valid).mnemonic,
    )[network].address
    private fun homeOnStandIn() = app.launch(
        DebugHooks.EXTRA_IN_MEMORY_STORAGE to true, DebugHooks.EXTRA_TEST_WALLET to true, DebugHooks.EXTRA_SKIP_LOCK to true,
    ).also { see("Bitcoin") }

    @Test fun detectedTokenHidesUnhidesAndIsAdded_andANonTokenContractIsRefused() {
        val contract = "0x" + "7".repeat(40)
        ChainStandIn.start().evm("ethereum").apply {
            token(contract, "Free Money", "FREE", 18)
            mint(contract, own(Networks.ETHEREUM), BigInteger.TEN.pow(20))
            mine()
        }
        homeOnStandIn().use {
            manage()
            list().performScrollToKey("addCustom")
            // The spam notice for detected tokens sits near the item keyed addCustom.
            see("Some detected tokens look like spam. Don't interact with tokens you don't recognize.")
            // Hiding the detected token moves it into the Hidden tokens section. Its switch, found
            // by the contract text, brings it back and removes that section.
            tap(hasContentDescription("Hide from Home"))
            see("Token hidden")
            see("Hidden tokens")
            switch(contract)
            gone(hasText("Hidden tokens"))
            tap(contract)
            see("Free Money")
            tap("Add token")
            see("Free Money · Ethereum")
            gone(hasText(contract))
            tap(hasContentDescription("Add custom token"))
            field("Contract address").performTextReplacement("0x" + "5".repeat(40))
            see("No token contract found at this address on Ethereum.")
        }
    }

    @Test fun tonAndXrpAccountStatesShowTheirBanners() {
        val standIn = ChainStandIn.start()
        // 3,000,000,000 nanotons is 3 TON and 50,000,000 drops is 50 XRP, funded to the derived
        // addresses before launch.
        standIn.ton("ton").fund(own(Networks.TON), 3_000_000_000L)
        standIn.xrp("xrp").apply { fund(own(Networks.XRP), 50_000_000L); close() }
        homeOnStandIn().use {
            manage()
            list().performScrollToKey("on:ton")
            tap("Toncoin · TON")
            // The funded TON wallet has not sent yet, so its detail shows the activation notice.
            see("Your TON wallet becomes active with its first outgoing transaction.")
            standIn.ton("ton").freeze(own(Networks.TON))
            // Pulled once the refresh in flight is over (its indicator gone), as a pull during one is ignored.
            gone(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            list().performTouchInput { swipeDown() }
            see("Your TON account is frozen and can't send.")
            compose.onNodeWithText("Send").assertIsNotEnabled()
            tap(hasContentDescription("Back"))
            list().performScrollToKey("on:xrp")
            tap("XRP · XRP Ledger")
            // The XRP detail shows the reserve section, with 1 XRP held back from sending.
            see("XRP reserve")
            see("1 XRP is held as a reserve and can't be sent.")
        }
    }
}
