/*
 * Launches MainActivity through the rule with in-memory storage, the test wallet, the mock
 * network, no lock and pending outgoing transfers, with the caller's extras appended after these.
 * It then taps the Activity tab and waits up to 30 seconds for the pending Bitcoin row.
 */
package com.melrora.wallet.ui.activity

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.melrora.wallet.AppRule
import com.melrora.wallet.MainActivity
import com.melrora.wallet.debug.DebugHooks

/** The test wallet on the mock network with the sample outgoing transfers pending, opened on the Activity tab. */
fun AppRule.openActivity(compose: ComposeTestRule, vararg extras: Pair<String, Any>): ActivityScenario<MainActivity> =
    launch(
        DebugHooks.EXTRA_IN_MEMORY_STORAGE to true,
        DebugHooks.EXTRA_TEST_WALLET to true,
        DebugHooks.EXTRA_MOCK_NETWORK to true,
        DebugHooks.EXTRA_SKIP_LOCK to true,
        DebugHooks.EXTRA_PENDING_OUTGOING to true,
        *extras,
    ).also {
        await(compose, hasText("Activity"))
        compose.onNodeWithText("Activity").performClick()
        await(compose, hasText("Sending BTC"), 30_000)
    }
