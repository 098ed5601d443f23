/*
 * Drives the Activity tab end to end under Robolectric: the history list across networks, the
 * network filter sheet, a record's detail screen and saving its counterparty. Each test opens the
 * tab through openActivity, then clicks, scrolls and waits on semantics nodes. The rule orders put
 * AppRule outside the Compose rule. The fixed window qualifier gives every test the same
 * phone-sized layout, so scrolling and visibility checks see the same geometry on every run. The
 * scenario returned by openActivity is closed by use when each test block ends.
 */
package com.melrora.wallet.ui.activity

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.melrora.wallet.AppRule
import com.melrora.wallet.WalletApplication
import com.melrora.wallet.debug.DebugHooks
import com.melrora.wallet.kit.service.fake.FakeWalletService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ActivityJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * A getter, so the node is looked up again on each access. The single node with a
     * scroll-to-node action is taken as the history list, and the lookup fails if there is none or
     * more than one.
     */
    private val list get() = compose.onNode(hasScrollToNodeAction())

    /** Pending block, day headers, both banners, pull to refresh once the network is back, load more at the end. */
    @Test fun historyAcrossNetworks() {
        // The failing-networks extra makes Ethereum history loads fail from launch. The error
        // banner therefore shows and no Ethereum pending row is listed, while the other pending
        // rows still appear.
        app.openActivity(compose, DebugHooks.EXTRA_FAILING_NETWORKS to "ethereum").use {
            compose.onNodeWithText("Couldn't load transactions on Ethereum.").assertExists()
            compose.onAllNodesWithText("Sending ETH", useUnmergedTree = true).assertCountEquals(0)
            compose.onNodeWithText("Pending").assertExists()
            // BNB Smart Chain has no history source: an info notice that OK dismisses.
            compose.onNodeWithText("BNB Smart Chain isn't available", substring = true).assertExists()
            compose.onNodeWithText("OK").performClick()
            // Waits for a pending row after the dismissal so the screen has settled before
            // checking that the notice has left the tree.
            app.await(compose, hasText("Sending BTC"))
            compose.onAllNodesWithText("BNB Smart Chain isn't available", substring = true).assertCountEquals(0)

            // Reaches the fake service through the app's container. Emptying its failing networks
            // lets the next Ethereum load succeed inside the same running scenario.
            val fake = ApplicationProvider.getApplicationContext<WalletApplication>().container.walletService as FakeWalletService
            fake.failingNetworks = emptySet()
            // Pulling does nothing while a load runs (the detected tokens' first page): pull again until it refreshes.
            compose.waitUntil(20_000) {
                // Each round swipes the list, advances the main looper by one second so the
                // refresh can run, then checks for the Ethereum row. waitUntil repeats this until
                // the row appears or 20 seconds pass.
                list.performTouchInput { swipeDown() }
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
                compose.onAllNodesWithText("Sending ETH", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
            // Once Ethereum has loaded, its error banner must be gone as well.
            compose.onAllNodesWithText("Couldn't load transactions on Ethereum.").assertCountEquals(0)

            // Scrolling to the Yesterday header fails if there is no such day group, so it checks
            // that older rows are grouped by day.
            list.performScrollToNode(hasText("Yesterday"))
            // The footer asks for the next page as soon as it shows; the older rows (30+ days) follow.
            list.performScrollToKey("loadMore")
            // Polls in 200 ms looper steps. The scroll throws while the older received row is not
            // in the list yet, and runCatching turns each throw into another try until 15 seconds
            // pass.
            compose.waitUntil(15_000) {
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
                runCatching { list.performScrollToNode(hasContentDescription("Received BTC, +0.2\u00A0BTC", substring = true)) }.isSuccess
            }
        }
    }

    /** The filter sheet: search, pick a network, the chip, and clearing it. */
    @Test fun filterByNetworkAndClear() {
        app.openActivity(compose).use {
            // The filter sheet is opened by its tag, and its search narrows the network list. A
            // query with no match shows a message that quotes the query.
            compose.onNodeWithTag("activity_filter").performClick()
            app.await(compose, hasText("Filter activity"))
            compose.onNodeWithTag("activity_filter_search").performTextInput("zzz")
            app.await(compose, hasText("Nothing matches \"zzz\"."))
            // Replacement rather than input, so the field holds exactly doge and not zzzdoge.
            compose.onNodeWithTag("activity_filter_search").performTextReplacement("doge")
            // Several unmerged nodes can carry the Dogecoin text, so the first one is clicked.
            compose.onAllNodesWithText("Dogecoin", useUnmergedTree = true).onFirst().performClick()
            app.await(compose, hasText("Sending DOGE"))
            // With the filter applied, the chip shows and the Bitcoin rows are gone.
            compose.onNodeWithTag("activity_filter_chip").assertExists()
            compose.onAllNodesWithText("Sending BTC", useUnmergedTree = true).assertCountEquals(0)
            // Clicking the chip clears the filter: the Bitcoin rows come back and no chip remains.
            compose.onNodeWithTag("activity_filter_chip").performClick()
            app.await(compose, hasText("Sending BTC"))
            compose.onAllNodesWithTag("activity_filter_chip").assertCountEquals(0)
        }
    }

    /** A pending record's amount, fee, explorer link and hash copy; a confirmed one's live finality. */
    @Test fun detailShowsStatusFinalityAndActions() {
        // The scenario is kept so the intent started from the activity can be read later.
        app.openActivity(compose).use { scenario ->
            compose.onNodeWithText("Sending BTC", useUnmergedTree = true).performClick()
            app.await(compose, hasText("Waiting for confirmation."))
            compose.onNodeWithText("0.25\u00A0BTC").assertExists()
            compose.onNodeWithText("0.0002\u00A0BTC").assertExists()
            compose.onNodeWithText("View on mempool.space").performScrollTo().performClick()
            // Robolectric records the started intent instead of opening it. The next started
            // activity must be a VIEW intent aimed at the explorer's host.
            scenario.onActivity { activity ->
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("mempool.space", intent.data?.host)
            }
            compose.onNodeWithContentDescription("Copy transaction hash").performScrollTo().performClick()
            app.await(compose, hasText("Transaction hash copied"))
            // Reads the first clipboard item and checks that the same text is on screen, which
            // ties the copied value to the displayed hash.
            val clip = ApplicationProvider.getApplicationContext<WalletApplication>()
                .getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            compose.onNodeWithText(clip).assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            app.await(compose, hasText("Sending BTC"))
            // The confirmed received row lies below the pending ones, so the list is scrolled to
            // it by content description before its amount is clicked.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Received BTC, +1\u00A0BTC", substring = true))
            compose.onNodeWithText("+1\u00A0BTC", useUnmergedTree = true).performClick()
            // A confirmed record's detail carries the section tagged tx_finality. Here it shows
            // Final, and the fee is shown as paid by the sender.
            app.await(compose, hasTestTag("tx_finality"))
            compose.onNodeWithText("Final").assertExists()
            compose.onNodeWithText("Paid by sender").assertExists()
        }
    }

    /** Save the counterparty from the detail; back on the detail the saved name is shown. */
    @Test fun saveCounterpartyToAddressBook() {
        app.openActivity(compose).use {
            compose.onNodeWithText("Sending BTC", useUnmergedTree = true).performClick()
            // The button sits below the fold, so it is scrolled into view before the click.
            compose.onNodeWithText("Save to address book").performScrollTo().performClick()
            app.await(compose, hasText("New contact"))
            // Only the name is typed, and the save still succeeds, so the form comes prefilled
            // with the record's address and network.
            compose.onNodeWithTag("address_book_name").performTextInput("Alice")
            compose.onNodeWithText("Save").performClick()
            app.await(compose, hasText("Alice saved"))
            compose.onNodeWithText("Alice").assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            app.await(compose, hasText("Sending BTC"))
            // The row subtitle joins status, network and the saved name with middle dots. This
            // shows that the new contact reaches the list rows as well as the detail.
            compose.onAllNodesWithText("Pending · Bitcoin · Alice", useUnmergedTree = true).onFirst().assertExists()
        }
    }
}
