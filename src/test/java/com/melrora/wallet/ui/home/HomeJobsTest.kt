/*
 * Drives the Home screen end to end under Robolectric: each test launches the app through AppRule
 * with debug extras, waits until "Total balance" shows, then acts and asserts through Compose
 * semantics. The helpers build on each other: home() starts and scopes a launch, inApp() runs
 * suspend work in the app's own scope while pumping the main looper, described() and inPicker
 * narrow matches, and pick() drives the asset picker that both the empty state and Receive open.
 * Most tests use the fake network. The last test runs the real service stack against ChainStandIn,
 * so it waits longer.
 */
package com.melrora.wallet.ui.home

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.melrora.wallet.AppRule
import com.melrora.wallet.WalletApplication
import com.melrora.wallet.debug.DebugHooks
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.MnemonicParseResult
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.stubs.ChainStandIn
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The fixed 411×891 dp screen keeps the layout, and which rows sit below the fold, the same on
 * each run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeJobsTest {
    /**
     * Order 0 makes AppRule the outer rule, so it is set up before the compose rule and torn down
     * after it. The empty compose rule starts no activity itself; app.launch does.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * A getter, so the application and its container are looked up on each use, after the launch,
     * not when the test class is built.
     */
    private val context get() = ApplicationProvider.getApplicationContext<WalletApplication>()
    private val container get() = context.container

    /** Starts the test wallet online and unlocked (on the fake network unless [mock] is false) and waits for Home. */
    private fun home(vararg extras: Pair<String, Any>, mock: Boolean = true, block: () -> Unit) {
        // The network state is set before launch, so the first load sees the app online.
        app.online(true)
        // The fixed extras come first and the caller's extras are appended after them. use closes
        // the scenario once block returns or throws.
        app.launch(
            DebugHooks.EXTRA_IN_MEMORY_STORAGE to true,
            DebugHooks.EXTRA_TEST_WALLET to true,
            DebugHooks.EXTRA_MOCK_NETWORK to mock,
            DebugHooks.EXTRA_SKIP_LOCK to true,
            *extras,
        ).use { app.await(compose, hasText("Total balance")); block() }
    }

    /** Runs app work in the app's scope (blocking the main thread would stall it) while the looper moves on. */
    private fun inApp(work: suspend () -> Unit) {
        // waitUntil polls, and each poll idles the main looper for 100 ms, until the job has
        // completed or 10 s have passed.
        val job = container.appScope.launch { work() }
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); job.isCompleted }
    }

    /** A node whose description holds every part (formatted amounts carry no-break spaces). */
    private fun described(vararg parts: String) = SemanticsMatcher("described ${parts.toList()}") { node ->
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { d -> parts.all { it in d } }
    }
    /**
     * Waits default to 10 s. The real-backend test passes 30 s.
     */
    private fun await(text: String, timeout: Long = 10_000) = app.await(compose, hasText(text), timeout)
    private fun awaitDescribed(vararg parts: String, timeout: Long = 10_000) = app.await(compose, described(*parts), timeout)
    /**
     * Matches on the unmerged tree and taps the first hit, since a label such as "Receive" or a
     * wallet name can appear on more than one node.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).onFirst().performClick()
    /**
     * Reads the hero's single content description and drops the prefix, so "Total balance $12.34"
     * gives "$12.34".
     */
    private fun heroTotal() = compose.onNodeWithTag("hero_total", useUnmergedTree = true).fetchSemanticsNode()
        .config[SemanticsProperties.ContentDescription].single().removePrefix("Total balance ")

    /** A node in the window of the picker's search field (Home's rows stay in the tree below the sheet). */
    private val inPicker = SemanticsMatcher("in the picker") { node ->
        val root = generateSequence(node) { it.parent }.last()
        // Walks up to the window root, then expands the tree level by level (ifEmpty ends the
        // sequence at the first empty level). It accepts the node if any node in that window has a
        // SetText action.
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .any { SemanticsActions.SetText in it.config }
    }

    /** In the open asset picker: search [query], then tap the row described as [row]. */
    private fun pick(query: String, row: String) {
        // Waits for the search field before typing into it.
        app.await(compose, hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput(query)
        // The row is matched together with inPicker, so a Home row with the same description under
        // the sheet is never the one tapped.
        app.await(compose, described(row) and inPicker)
        compose.onNode(described(row) and inPicker, useUnmergedTree = true).performClick()
    }

    /**
     * The hero and the row first show dollars and a price change. After the fiat switches to EUR,
     * both show €. The toggle hides balances, which removes the euro total, and then shows them
     * again. A pull-down shows "Updating…" before "Updated just now" returns.
     */
    @Test fun portfolioInTheChosenFiatHidesAndRefreshes() = home {
        awaitDescribed("Total balance $")
        awaitDescribed("Bitcoin on Bitcoin, balance 0.015234", "value $")
        // Either direction of the change is accepted.
        app.await(compose, described("Up ") or described("Down "))
        // The fiat change goes through the settings store rather than the UI, inside inApp.
        inApp { container.settingsStore.update { it.copy(fiatCurrency = FiatCurrency.EUR) } }
        awaitDescribed("Total balance €")
        awaitDescribed("Bitcoin on Bitcoin, balance 0.015234", "value €")
        compose.onNodeWithTag("hero_toggle").performClick()
        awaitDescribed("Bitcoin on Bitcoin, balance Balance hidden")
        compose.onAllNodes(described("Total balance €")).assertCountEquals(0)
        compose.onNodeWithTag("hero_toggle").performClick()
        awaitDescribed("Bitcoin on Bitcoin, balance 0.015234", "value €")
        await("Updated just now")
        // swipeDown on the one scrollable node is a pull to refresh.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        await("Updating…")
        await("Updated just now")
    }

    /**
     * With prices down and the ethereum network failing, amounts still show but values read "Price
     * unavailable", and a partial-network banner appears. Going offline replaces that banner with
     * the offline one.
     */
    @Test fun pricesDownAFailingNetworkThenOffline() = home(
        DebugHooks.EXTRA_PRICES to DebugHooks.PRICES_DOWN,
        DebugHooks.EXTRA_FAILING_NETWORKS to "ethereum",
    ) {
        await("Price unavailable")
        awaitDescribed("Bitcoin on Bitcoin, balance 0.015234", "value Price unavailable")
        await("Some networks are unavailable")
        app.online(false)
        await("You're offline")
        compose.onNodeWithText("Some networks are unavailable").assertDoesNotExist()
    }

    @Test fun emptyWalletOffersReceive() = home(DebugHooks.EXTRA_EMPTY_WALLET to true) {
        await("Your wallet is empty")
        // The empty state's own Receive, below the one beside Send.
        compose.onAllNodes(hasText("Receive")).onLast().performClick()
        // Searching "bitcoin" and choosing the row opens the Receive sheet for BTC.
        pick("bitcoin", "Bitcoin on Bitcoin")
        await("Receive BTC")
    }

    @Test fun pendingOutgoingTransferShowsUnderItsAsset() = home(DebugHooks.EXTRA_PENDING_OUTGOING to true) {
        awaitDescribed("Bitcoin on Bitcoin, balance 0.015234")
        // Tapping the asset row opens its detail page, recognised by "History".
        compose.onNode(described("Bitcoin on Bitcoin"), useUnmergedTree = true).performClick()
        await("History")
        // The history rows load below the fold: scroll to the pending send once it is there.
        compose.waitUntil(10_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // performScrollToNode throws while the row is absent, so runCatching turns each
            // failure into another poll until it succeeds or 10 s pass.
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(described("Sending BTC", "Pending")) }.isSuccess
        }
    }

    @Test fun walletSwitcherTotalsSwitchAddAndManage() = home {
        awaitDescribed("Total balance $")
        // The second wallet is added without being activated. Opening the switcher from the active
        // wallet's name then shows the other total as unavailable.
        val second = Mnemonic.parse("legal winner thank year wave sausage worth useful legal winner thank yellow")
        // The cast holds only when the phrase parses as Valid. Any other result fails the test
        // with a ClassCastException.
        inApp { container.wallets.add((second as MnemonicParseResult.Valid).mnemonic, backedUp = true, activate = false) }
        click("Main wallet")
        await("Total unavailable")
        // The active wallet's row shows the hero's total.
        compose.waitUntil(10_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // heroTotal is read again on each poll. The count of 2 is the hero itself plus that
            // row.
            compose.onAllNodes(hasText(heroTotal()), useUnmergedTree = true).fetchSemanticsNodes().size == 2
        }
        click("Wallet 2")
        await("Switched to Wallet 2")
        // After the switch, the name "Main wallet" is no longer shown anywhere.
        compose.onNodeWithText("Main wallet").assertDoesNotExist()
        awaitDescribed("Total balance $")
        click("Wallet 2")
        click("Add wallet")
        await("Get a new recovery phrase")
        // Back leaves the add-wallet screen, so the switcher can be opened again for Manage
        // wallets.
        Espresso.pressBack()
        click("Wallet 2")
        click("Manage wallets")
        await("Each wallet has its own recovery phrase.")
    }

    @Test fun receiveShowsAddressQrCopiesAndShares() = home {
        click("Receive")
        pick("bitcoin", "Bitcoin on Bitcoin")
        await("Receive BTC")
        // The expected address is the repository's account for the btc asset. Both !! fail the
        // test if accounts are not loaded or the asset is missing.
        val address = container.repository.accounts.value!!.forAsset(container.repository.asset("btc")!!).address
        awaitDescribed("QR code of your BTC address")
        // The address is also a node's content description on the sheet.
        compose.onNode(hasContentDescription(address), useUnmergedTree = true).assertExists()
        click("Copy")
        await("Copied")
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(address, clip.getItemAt(0).text.toString())
        // The clip carries the platform's sensitive-content extra set to true.
        assertTrue(clip.description.extras.getBoolean("android.content.extra.IS_SENSITIVE"))
        click("Share address")
        // Share starts a chooser. The shared Intent sits inside it as EXTRA_INTENT, and its text
        // names the asset, the address and the network.
        val chooser = shadowOf(context).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("My BTC address on Bitcoin: $address", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * A search term that matches no asset shows the empty result, with the query quoted.
     */
    @Test fun receivePickerSearchWithNoMatchShowsNoResults() = home {
        click("Receive")
        app.await(compose, hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("dogecoinz")
        await("No results")
        await("Nothing matches \"dogecoinz\".")
    }

    /** The real wiring: AppContainer's DefaultWalletService over OkHttpHttpClient, against the chain stand-in. */
    @Test fun realBackendFeedsHomeAndTheReceiveNotes() {
        val standIn = ChainStandIn.start()
        // 150_000 units shown as 0.0015 BTC is 150000 / 10^8. At a price of 50000 that is worth
        // $75.00, which the hero total also shows.
        standIn.utxo("bitcoin").apply { fund("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu", 150_000); mine() }
        standIn.prices.price("bitcoin", "50000")
        // Every request under /solana answers 503.
        standIn.fail("/solana", 503)
        // mock = false replaces the fake network with the service stack wired by AppContainer.
        home(mock = false) {
            awaitDescribed("Bitcoin on Bitcoin, balance 0.0015", "value $75.00", timeout = 30_000)
            awaitDescribed("Total balance $75.00")
            click("Receive")
            pick("toncoin", "Toncoin on TON")
            // Choosing TON shows its activation note on the Receive sheet.
            await("Your TON wallet becomes active with its first outgoing transaction.", timeout = 30_000)
            // Solana's path can't be settled while its RPC fails: the sheet says it is preparing the account.
            compose.onNode(hasContentDescription("Change asset or network", substring = true), useUnmergedTree = true).performClick()
            // The sheet's asset control reopens the picker for the second choice.
            pick("solana", "Solana on Solana")
            await("Preparing your Solana account…")
        }
    }
}
