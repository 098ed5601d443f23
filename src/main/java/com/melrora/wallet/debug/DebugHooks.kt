package com.melrora.wallet.debug

import android.content.Intent
import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.MnemonicParseResult
import com.melrora.wallet.kit.security.InMemorySecureStore
import com.melrora.wallet.kit.security.InMemorySettingsStore
import com.melrora.wallet.kit.security.SecureStore
import com.melrora.wallet.kit.security.SettingsStore
import com.melrora.wallet.kit.service.HistoryCursor
import com.melrora.wallet.kit.service.HistoryPage
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.WalletService
import com.melrora.wallet.kit.service.fake.FakeWalletService
import kotlinx.coroutines.delay

/**
 * Debug-only test hooks. Each option is read from an Intent extra and maps to an in-memory store
 * or the fake wallet service.
 */
object DebugHooks {
    const val EXTRA_MOCK_NETWORK = "melrora.debug.mock_network"
    const val EXTRA_IN_MEMORY_STORAGE = "melrora.debug.in_memory_storage"
    const val EXTRA_SKIP_LOCK = "melrora.debug.skip_lock"
    const val EXTRA_BROADCAST = "melrora.debug.broadcast"
    const val EXTRA_PRICES = "melrora.debug.prices"
    const val EXTRA_FAILING_NETWORKS = "melrora.debug.failing_networks"

    /** Comma-separated list handed to the fake service as frozen assets. */
    const val EXTRA_FROZEN_ASSETS = "melrora.debug.frozen_assets"

    /** Prices mode that makes the fake service report prices as unavailable. */
    const val PRICES_DOWN = "down"

    /** Prices mode handed to the fake service as pricesPrimaryDown. */
    const val PRICES_PRIMARY_DOWN = "primary_down"

    /** Fake-network latency (ms). Defaults to 400. */
    const val EXTRA_LATENCY_MS = "melrora.debug.latency_ms"

    /** Screen-capture override. Ignored unless in-memory storage is on. */
    const val EXTRA_ALLOW_SCREENSHOTS = "melrora.debug.allow_screenshots"

    /** Starts the fake service with no balances and empty history. */
    const val EXTRA_EMPTY_WALLET = "melrora.debug.empty_wallet"

    /** Handed to the fake service as pendingOutgoing. */
    const val EXTRA_PENDING_OUTGOING = "melrora.debug.pending_outgoing"

    /** Opts into the test mnemonic and the test passcode. */
    const val EXTRA_TEST_WALLET = "melrora.debug.test_wallet"

    /** Deterministic passcode paired with the test wallet. */
    const val TEST_PASSCODE = "246813"

    /** Standard BIP-39 test mnemonic. */
    private const val TEST_MNEMONIC =
        "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"

    fun options(intent: Intent?): DebugOptions {
        // A missing intent or an intent without extras yields all defaults.
        val extras = intent?.extras ?: return DebugOptions()
        return options(
            flag = { key: String ->
                if (extras.containsKey(key)) extras.getBoolean(key, false) else null
            },
            text = { key: String -> extras.getString(key) },
            number = { key: String ->
                when {
                    // Bundle.getLong falls back to its default when the value was stored as an
                    // Int, so an Int extra such as 250 is still read, as 250L.
                    !extras.containsKey(key) -> null
                    else -> extras.getLong(key, extras.getInt(key, 0).toLong())
                }
            },
            fakeWalletBuild = false,
        )
    }

    /**
     * Each lookup returns null for an absent key, which lets every option fall back to its own
     * default; this overload can be driven without a Bundle.
     */
    internal fun options(
        flag: (String) -> Boolean?,
        text: (String) -> String?,
        number: (String) -> Long?,
        fakeWalletBuild: Boolean,
    ): DebugOptions {
        // In-memory storage gates skipLock and allowScreenshots below, so neither takes effect on
        // a persistent store.
        val inMemory = flag(EXTRA_IN_MEMORY_STORAGE) ?: false
        val pricesMode = text(EXTRA_PRICES)?.trim()?.lowercase()
        // Skipping the lock and allowing screenshots are honoured only with in-memory storage.
        val allowScreenshots = inMemory &&
            (flag(EXTRA_ALLOW_SCREENSHOTS) ?: false)
        // Comma lists are trimmed and blanks dropped, so "a, ,b" gives {"a","b"}, and absent text
        // gives an empty set. A fake-wallet build forces the mock network on, whatever the extra
        // says.
        return DebugOptions(
            inMemoryStorage = inMemory,
            mockNetwork = (flag(EXTRA_MOCK_NETWORK) ?: false) || fakeWalletBuild,
            testWallet = flag(EXTRA_TEST_WALLET) ?: false,
            skipLock = inMemory &&
                (flag(EXTRA_SKIP_LOCK) ?: false),
            broadcastOutcome = text(EXTRA_BROADCAST),
            failingNetworks = text(EXTRA_FAILING_NETWORKS).orEmpty().split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toSet(),
            pricesAvailable = if (pricesMode != null) {
                // Only "down" or "false" turn prices off; any other text, including
                // "primary_down", keeps prices available. Trimming and lowercasing above make "
                // Down " count as "down".
                pricesMode != PRICES_DOWN && pricesMode != "false"
            } else {
                // With no usable text, the extra is read as a boolean, and an absent key leaves
                // prices available.
                flag(EXTRA_PRICES) ?: true
            },
            pricesPrimaryDown = pricesMode == PRICES_PRIMARY_DOWN,
            latencyMillis = number(EXTRA_LATENCY_MS),
            allowScreenshots = allowScreenshots,
            emptyWallet = flag(EXTRA_EMPTY_WALLET) ?: false,
            pendingOutgoing = flag(EXTRA_PENDING_OUTGOING) ?: false,
            frozenAssets = text(EXTRA_FROZEN_ASSETS).orEmpty().split(',').map { it.trim() }
                .filter { it.isNotEmpty() }.toSet(),
        )
    }

    /** Null = wire the real default. */
    fun walletService(options: DebugOptions, clock: Clock): WalletService? {
        if (!options.mockNetwork) return null
        // The match ignores case but not surrounding spaces; any unrecognised or absent value
        // broadcasts as SENT.
        val outcome = when (options.broadcastOutcome?.lowercase()) {
            "rejected" -> FakeWalletService.Outcome.REJECTED
            "unknown" -> FakeWalletService.Outcome.UNKNOWN
            else -> FakeWalletService.Outcome.SENT
        }
        val fake = FakeWalletService(
            clock = clock,
            latencyMillis = options.latencyMillis ?: 400L,
            balances = if (options.emptyWallet) emptyMap() else FakeWalletService.DEFAULT_BALANCES,
            failingNetworks = options.failingNetworks,
            pricesAvailable = options.pricesAvailable,
            broadcastOutcome = outcome,
            pendingOutgoing = options.pendingOutgoing,
            frozenAssets = options.frozenAssets,
            primaryPricesDown = options.pricesPrimaryDown,
        )
        // An empty wallet needs the wrapper as well as empty balances, because the fake's history
        // would otherwise still return records.
        return if (options.emptyWallet) EmptyWalletService(fake) else fake
    }

    /** Fake service with empty history; failing networks still delegate to the fake. */
    private class EmptyWalletService(private val fake: FakeWalletService) : WalletService by fake {
        /**
         * Routed through historyPage so failing networks fail the same way here.
         */
        override suspend fun history(asset: Asset, accounts: WalletAccounts): List<TxRecord> =
            historyPage(asset, accounts, null).records

        /** Failing networks delegate to the fake's failure; others return an empty page after the latency. */
        override suspend fun historyPage(
            asset: Asset,
            accounts: WalletAccounts,
            cursor: HistoryCursor?,
        ): HistoryPage =
            if (asset.network.id in fake.failingNetworks) {
                // Delegating keeps the fake's failure behaviour for networks listed as failing.
                fake.historyPage(asset, accounts, cursor)
            } else {
                // Waits the same latency as the fake, so empty pages arrive with the same timing.
                delay(fake.latencyMillis)
                HistoryPage(records = emptyList(), next = null)
            }
    }

    /** Null = wire the real default. */
    fun secureStore(options: DebugOptions): SecureStore? =
        if (options.inMemoryStorage) InMemorySecureStore() else null

    /** Null = wire the real default. */
    fun settingsStore(options: DebugOptions): SettingsStore? =
        if (options.inMemoryStorage) InMemorySettingsStore() else null

    /** BIP-39 test seed; null = onboarding runs for real. */
    fun testMnemonic(options: DebugOptions): Mnemonic? =
        if (options.testWallet) (Mnemonic.parse(TEST_MNEMONIC) as MnemonicParseResult.Valid).mnemonic else null

    /** Deterministic test-app passcode; null = the human creates one at onboarding. */
    fun testPasscode(options: DebugOptions): CharArray? =
        if (options.testWallet) TEST_PASSCODE.toCharArray() else null
}
