/*
 * Robolectric checks that `DebugHooks` turns launch-intent extras into `DebugOptions` and builds
 * the debug services from them. The first test sets every extra and checks how each one is parsed.
 * The second checks that, without in-memory storage, skipping the lock, screenshots and prices all
 * stay off, and that no fake service or store is built. A null or empty intent yields
 * `DebugOptions.NONE`.
 */
package com.melrora.wallet.debug

import android.app.Application
import android.content.Intent
import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.service.fake.FakeWalletService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DebugHooksTest {
    @Test fun optionsComeFromTheIntentExtras() {
        // Parsing here ignores case and surrounding spaces: " Primary_Down " is still recognised.
        // The comma list drops its blank entry, which leaves btc and eth. The Int extra 250 is
        // read back as the Long 250.
        val intent = Intent()
            .putExtra(DebugHooks.EXTRA_IN_MEMORY_STORAGE, true)
            .putExtra(DebugHooks.EXTRA_SKIP_LOCK, true)
            .putExtra(DebugHooks.EXTRA_MOCK_NETWORK, true)
            .putExtra(DebugHooks.EXTRA_BROADCAST, "Rejected")
            .putExtra(DebugHooks.EXTRA_PRICES, " Primary_Down ")
            .putExtra(DebugHooks.EXTRA_FAILING_NETWORKS, "btc, ,eth")
            .putExtra(DebugHooks.EXTRA_LATENCY_MS, 250)
            .putExtra(DebugHooks.EXTRA_TEST_WALLET, true)
        val options = DebugHooks.options(intent)
        assertTrue(options.inMemoryStorage && options.skipLock && options.mockNetwork)
        assertTrue(options.pricesAvailable && options.pricesPrimaryDown)
        assertEquals(setOf("btc", "eth"), options.failingNetworks)
        assertEquals(250L, options.latencyMillis)
        // With the mock network on, `walletService` returns a `FakeWalletService` whose broadcast
        // outcome comes from the "Rejected" extra.
        val fake = DebugHooks.walletService(options, Clock.system) as FakeWalletService
        assertEquals(FakeWalletService.Outcome.REJECTED, fake.broadcastOutcome)
        assertTrue(fake.primaryPricesDown)
        assertNotNull(DebugHooks.secureStore(options))
        // With the test wallet flag set, a passcode and a 12-word test mnemonic are provided.
        assertEquals("246813", String(DebugHooks.testPasscode(options)!!))
        assertEquals(12, DebugHooks.testMnemonic(options)!!.words.size)
    }

    @Test fun withoutInMemoryStorageTheLockAndScreenshotsStay() {
        val options = DebugHooks.options(
            Intent().putExtra(DebugHooks.EXTRA_SKIP_LOCK, true).putExtra(DebugHooks.EXTRA_ALLOW_SCREENSHOTS, true)
                .putExtra(DebugHooks.EXTRA_PRICES, "down"),
        )
        // All three flags read false even though their extras are set, because
        // `EXTRA_IN_MEMORY_STORAGE` is absent; "down" alone turns no prices on.
        assertFalse(options.skipLock || options.allowScreenshots || options.pricesAvailable)
        assertNull(DebugHooks.walletService(options, Clock.system))
        assertNull(DebugHooks.secureStore(options))
        assertEquals(DebugOptions.NONE, DebugHooks.options(null))
        assertEquals(DebugOptions.NONE, DebugHooks.options(Intent()))
    }
}
