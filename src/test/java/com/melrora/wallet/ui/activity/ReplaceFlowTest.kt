/*
 * Runs the speed-up and cancel replacement flows from a pending record's detail on the Activity
 * tab. Each test opens the tab with openActivity, then openReview enters the review for one row
 * and action. confirmWithPasscode or enterPasscode then carry the flow through the passcode pad to
 * its result screen. The order matters: passcode keys exist only after a confirm button is
 * pressed, and the history marks appear only after leaving the result screen.
 */
package com.melrora.wallet.ui.activity

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.melrora.wallet.AppRule
import com.melrora.wallet.debug.DebugHooks
import com.melrora.wallet.ui.common.TestTags
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Speed up and cancel from a pending transaction: review, custom fee, high-fee confirmation, passcode, result, marks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReplaceFlowTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Clicks the row, then the action button found by its tag. It then waits for the New fee
     * label, which shows the review is open.
     */
    private fun openReview(row: String, action: String) {
        compose.onNodeWithText(row, useUnmergedTree = true).performClick()
        compose.onNodeWithTag(action).performScrollTo().performClick()
        app.await(compose, hasText("New fee"))
    }

    /**
     * Waits for the first passcode key to appear, clicks one key for each character of the test
     * passcode, then waits up to 30 seconds for the result text.
     */
    private fun enterPasscode(result: String) {
        app.await(compose, hasTestTag(TestTags.passcodeKey('1')))
        DebugHooks.TEST_PASSCODE.forEach { compose.onNodeWithTag(TestTags.passcodeKey(it)).performClick() }
        app.await(compose, hasText(result), 30_000)
    }

    private fun confirmWithPasscode(button: String, result: String) {
        // The last node with the button text is clicked, since the same words can occur more than
        // once on screen.
        compose.onAllNodesWithText(button).onLast().performClick()
        enterPasscode(result)
        compose.onNodeWithText("Back to wallet").performClick()
    }

    @Test fun speedUpThenCancelMarkHistory() {
        app.openActivity(compose).use {
            openReview("Sending BTC", "tx_speed_up")
            confirmWithPasscode("Speed up", "Speed-up sent")
            // After Back to wallet, the detail links to the replacement and shows the Speeding up
            // state.
            app.await(compose, hasText("View replacement"))
            compose.onAllNodesWithText("Speeding up").onFirst().assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            // Back on the list, the row's subtitle carries the mark next to its network. The
            // cancel flow below does the same for the Ethereum row.
            app.await(compose, hasText("Speeding up · Bitcoin"))

            openReview("Sending ETH", "tx_cancel")
            confirmWithPasscode("Cancel transaction", "Cancel requested")
            compose.onNodeWithContentDescription("Back").performClick()
            app.await(compose, hasText("Canceling · Ethereum"))
        }
    }

    /** A custom fee far above the amount's quarter asks first; Cancel keeps the review, OK goes on to the passcode. */
    @Test fun highFeeReplacementNeedsConfirmation() {
        app.openActivity(compose).use {
            openReview("Sending ETH", "tx_speed_up")
            compose.onNodeWithTag("fee_custom").performClick()
            // A max fee of 5000 with a priority fee of 4000 makes the fee 33.6% of the amount.
            // That is above the quarter (25%) limit, so pressing Speed up opens a confirmation
            // first.
            compose.onNodeWithTag(TestTags.customFeeField("max_fee")).performTextReplacement("5000")
            compose.onNodeWithTag(TestTags.customFeeField("priority_fee")).performTextReplacement("4000")
            compose.onNodeWithText("Apply").performScrollTo().performClick()
            compose.onAllNodesWithText("Speed up").onLast().performClick()
            app.await(compose, hasText("The network fee is 33.6% of the amount you're sending."))
            compose.onNodeWithText("Cancel").performClick()
            // Cancel keeps the review, so no passcode key node may exist.
            compose.onAllNodesWithTag(TestTags.passcodeKey('1')).assertCountEquals(0)
            compose.onAllNodesWithText("Speed up").onLast().performClick()
            // Pressing Speed up again brings the confirmation back, and OK this time goes on to
            // the passcode.
            app.await(compose, hasText("OK"))
            compose.onNodeWithText("OK").performClick()
            enterPasscode("Speed-up sent")
        }
    }

    /** A custom fee rate below the replacement minimum is refused in the sheet. */
    @Test fun customFeeBelowMinimumIsRefused() {
        app.openActivity(compose).use {
            openReview("Sending BTC", "tx_speed_up")
            compose.onNodeWithTag("fee_custom").performClick()
            // 50 sat/vB is below the stated minimum of 143 sat/vB, so the sheet shows the error
            // and keeps Apply disabled.
            compose.onNodeWithTag(TestTags.customFeeField("fee_rate")).performTextReplacement("50")
            app.await(compose, hasText("The new fee must be at least 143 sat/vB."))
            compose.onNodeWithText("Apply").assertIsNotEnabled()
        }
    }
}
