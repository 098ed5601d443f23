package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.assets.AssetSelectionStore
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.security.SecureStore
import com.melrora.wallet.kit.security.WalletVault
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class WalletRegistry(
    private val store: SecureStore,
    private val vault: WalletVault = WalletVault(store),
    private val selections: AssetSelectionStore? = null,
    private val clock: Clock = Clock.system,
    private val cachedFingerprint: suspend (String) -> WalletFingerprint = { key -> WalletFingerprint.cached(key) },
    private val cpuDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val newId: () -> String = { WalletIds.newId() },
) {
    private val mutex = Mutex()
    // Starts empty, so wallets is empty and active is null until load publishes.
    private val mutableState = MutableStateFlow(WalletsState())
    private val json = Json { ignoreUnknownKeys = true }
    private var foreignEntries: List<StoredWallet> = emptyList()

    /** State enumerating the stored wallets. */
    val state: StateFlow<WalletsState> = mutableState.asStateFlow()
    val wallets: List<WalletInfo> get() = mutableState.value.wallets
    val active: WalletInfo? get() = mutableState.value.active

    suspend fun load(defaults: WalletNameDefaults): WalletsState =
        mutex.withLock {
            val stored = readList(defaults)
            val loaded =
                if (stored != null) {
                    // A parseable list supersedes the legacy entries, so they are deleted once the
                    // list has been read.
                    deleteLegacyEntries()
                    stored
                } else if (vault.hasLegacyMnemonic()) {
                    // With no list, a legacy mnemonic is migrated into a single wallet, using
                    // defaults.first.
                    migrateSingleWallet(defaults.first)
                } else {
                    // No parseable list and no legacy store: rebuild from whatever phrases
                    // decrypt. If none do, this is a first run and the legacy entries are
                    // retired; they are kept whenever any wallet was recovered.
                    rebuildFromPhrases(defaults)
                        ?: WalletsState(newOnboarding = true).also { deleteLegacyEntries() }
                }
            sweep(loaded.wallets)
            // Publishing inside the lock means concurrent loads publish one after another, and
            // state changes only after sweep has run.
            publish(loaded)
            loaded
        }

    /** Default name for a new wallet, given the current wallets. */
    fun defaultName(defaults: WalletNameDefaults): String {
        // Reads the published snapshot, so a call before load names a wallet against an empty
        // list.
        return WalletNames.defaultName(wallets, defaults)
    }

    /**
     * Fingerprints [mnemonic] on [cpuDispatcher] rather than on the caller's dispatcher.
     */
    suspend fun fingerprint(mnemonic: Mnemonic): WalletFingerprint =
        withContext(cpuDispatcher) { fingerprintOf(mnemonic) }

    companion object {
        const val MAX_WALLETS = 20
    }
}
