/*
 * Robolectric tests that launch the whole app through `AppRule` on a fixed phone-sized screen and
 * drive it with an empty Compose rule. The first test checks that a fresh install opens on the
 * welcome screen. The second launches with debug extras for in-memory storage, a test wallet and a
 * mocked network, types the debug passcode and waits for the home screen.
 */
package com.melrora.wallet

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrora.wallet.debug.DebugHooks
import com.melrora.wallet.ui.common.TestTags
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * Order 0 makes `AppRule` the outer rule, so it is set up before the compose rule and torn
     * down after it.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test fun freshInstallStartsOnWelcome() {
        app.launch().use {
            app.await(compose, hasText("Your keys, your crypto"))
            compose.onNodeWithText("Create new wallet").assertExists()
        }
    }

    @Test fun testWalletStartsLockedAndThePasscodeOpensHome() {
        app.launch(
            DebugHooks.EXTRA_IN_MEMORY_STORAGE to true,
            DebugHooks.EXTRA_TEST_WALLET to true,
            DebugHooks.EXTRA_MOCK_NETWORK to true,
        ).use {
            // Waiting for the tag of the '2' key means the passcode pad is on screen before any
            // key is pressed; each character of `TEST_PASSCODE` is then clicked through its key
            // tag.
            app.await(compose, hasTestTag(TestTags.passcodeKey('2')))
            DebugHooks.TEST_PASSCODE.forEach { compose.onNodeWithTag(TestTags.passcodeKey(it)).performClick() }
            app.await(compose, hasText("Bitcoin"))
            compose.onNodeWithText("Total balance").assertExists()
        }
    }
}
