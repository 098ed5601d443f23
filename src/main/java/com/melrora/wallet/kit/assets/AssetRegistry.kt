package com.melrora.wallet.kit.assets

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The user's enabled asset set. State is per-wallet: only the loaded wallet's selection is
 * observable; another wallet's selection can be read (not adopted) via [enabledAssetsOf].
 *
 * Default-pinning migrations are idempotent and run on every load: a missing blob is migrated,
 * the first load persists the migrated shape, and the natives append runs only once
 * (the appendedDefaults marker survives later toggle-offs).
 */
class AssetRegistry(
    private val store: AssetSelectionStore,
    private val clock: Clock = Clock.system,
) {

    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Until load runs, the fresh-wallet default is published with isLoaded false.
     */
    private val state = MutableStateFlow(defaultSelection(Assets.NEW_WALLET_DEFAULT))
    private val custom = MutableStateFlow<List<Asset>>(emptyList())
    private val enabled = MutableStateFlow(Assets.NEW_WALLET_DEFAULT)
    private val loaded = MutableStateFlow(false)
    private val loadedWallet = MutableStateFlow<String?>(null)

    /** Full selection for the loaded wallet. */
    val selection: StateFlow<AssetSelection> = state.asStateFlow()

    /** User-added tokens for the loaded wallet. */
    val customAssets: StateFlow<List<Asset>> = custom.asStateFlow()

    /** The enabled asset objects for the loaded wallet: enabled order = display order. */
    val enabledAssets: StateFlow<List<Asset>> = enabled.asStateFlow()

    /** False until [load] completes; reset by [unload] and [clear]. */
    val isLoaded: StateFlow<Boolean> = loaded.asStateFlow()

    /** Wallet the StateFlows currently reflect; null when unloaded. */
    val walletId: StateFlow<String?> = loadedWallet.asStateFlow()

    /** Built-ins plus custom tokens. */
    val allAssets: List<Asset> get() = Assets.all + custom.value

    /** Resolves built-ins by id, falling back to custom tokens. */
    fun byId(id: String): Asset? = Assets.byId(id) ?: custom.value.firstOrNull { it.id == id }

    /**
     * This checks ids, so an unresolvable id still counts as enabled.
     */
    fun isEnabled(id: String): Boolean = id in state.value.enabled

    /**
     * Load a wallet's selection and publish it. Existing blobs only get migrations applied;
     * a missing blob is migrated from v1 when the wallet already existed or set to the
     * fresh-wallet default otherwise.
     */
    suspend fun load(walletId: String, walletExists: Boolean = true) = mutex.withLock {
        val stored = readSelection(walletId)
        val fresh = stored ?: if (walletExists) migrateV1() else defaultSelection(Assets.NEW_WALLET_DEFAULT)
        val migrated = fresh.withAppendedNatives()
        // This must be set before save(), which writes to loadedWallet and does nothing while it
        // is null.
        loadedWallet.value = walletId
        // A missing blob is persisted only for an existing wallet, so a new wallet keeps no blob
        // until something changes; a stored blob is rewritten only when a migration altered it.
        if ((stored == null && walletExists) || (stored != null && migrated != stored)) {
            save(migrated)
        }
        publish(migrated)
        loaded.value = true
    }

    /** Persist the fresh-wallet default and publish it if that wallet is loaded. */
    suspend fun initializeForNewWallet(walletId: String) = mutex.withLock {
        val selection = defaultSelection(Assets.NEW_WALLET_DEFAULT)
        // This writes straight to the given wallet rather than through save(), so it works while
        // another wallet is loaded, and a write failure reaches the caller.
        store.write(walletId, json.encodeToString(selection))
        if (loadedWallet.value == walletId) {
            publish(selection)
        }
    }

    /** Forget the loaded wallet (persisted blobs are kept). */
    suspend fun unload() = mutex.withLock {
        loadedWallet.value = null
        // Observers get the default set instead of the previous wallet's assets.
        publish(defaultSelection(Assets.NEW_WALLET_DEFAULT))
        loaded.value = false
    }

    /**
     * Enabled assets of any wallet: the loaded one from memory, any other from its stored
     * selection with the same migrations as [load].
     */
    suspend fun enabledAssetsOf(walletId: String): List<Asset> {
        // The loaded wallet is served from memory; any other reads its persisted blob.
        if (walletId == loadedWallet.value) return enabled.value
        // Migrations here are applied only in memory; the other wallet's blob is not rewritten.
        val selection = (readSelection(walletId) ?: migrateV1()).withAppendedNatives()
        val custom = selection.customTokens.mapNotNull { it.toAsset() }
        return selection.enabled.mapNotNull { assetId ->
            Assets.byId(assetId) ?: custom.firstOrNull { it.id == assetId }
        }
    }

    /**
     * Decode failures yield null, so a corrupt blob is handled like a missing one and can be
     * replaced by a migrated selection on load. Read failures reach the caller.
     */
    private suspend fun readSelection(walletId: String): AssetSelection? =
        store.read(walletId)?.let { blob ->
            runCatching { json.decodeFromString<AssetSelection>(blob) }.getOrNull()
        }

    /**
     * Enable or disable an asset for the LOADED wallet. Enabling appends to the end, disabling
     * removes; both mark the id manually toggled so detection never revives it. Unknown ids
     * are ignored.
     */
    suspend fun setEnabled(assetId: String, enable: Boolean) = update {
        if (byId(assetId) == null) return@update it
        val newEnabled = when {
            enable && assetId in it.enabled -> it.enabled
            enable -> it.enabled + assetId
            else -> it.enabled - assetId
        }
        // Removing before adding keeps a single entry. A disable is recorded too, so detection
        // never re-enables the id.
        it.copy(enabled = newEnabled, toggled = it.toggled - assetId + assetId)
    }

    /** Reorder within the enabled list; the target index is clamped to the list. */
    suspend fun move(assetId: String, toIndex: Int) = update {
        val from = it.enabled.indexOf(assetId)
        if (from < 0) return@update it
        val reordered = it.enabled.toMutableList().also { ids ->
            ids.removeAt(from)
            // The index is clamped after removal. With [a, b, c] and move(a, 10), the list is [b,
            // c], the index clamps to 2, and the result is [b, c, a].
            ids.add(toIndex.coerceIn(0, ids.size), assetId)
        }
        it.copy(enabled = reordered)
    }

    suspend fun setHideZeroBalances(value: Boolean) = update { it.copy(hideZeroBalances = value) }

    /**
     * Add a custom token: append it to the enabled set, mark it manually toggled, and drop any
     * pending detection entry for it. Returns the asset.
     * Throws IllegalStateException for an unknown network.
     */
    suspend fun addCustomToken(token: CustomToken): Asset {
        // This throws before the mutex is taken, so an unknown network leaves the state untouched.
        val asset = checkNotNull(token.toAsset()) { "unknown network ${token.networkId}" }
        update {
            // Adding a token whose id already exists replaces the earlier entry.
            val tokens = it.customTokens.filterNot { existing -> existing.assetId == asset.id } + token
            it.copy(
                customTokens = tokens,
                enabled = it.enabled - asset.id + asset.id,
                toggled = it.toggled - asset.id + asset.id,
                detected = it.detected.filterNot { entry -> entry.key == asset.id },
                hiddenDetected = it.hiddenDetected - asset.id,
            )
        }
        return asset
    }

    /** Remove a custom token in full: enabled set, list, manual-toggle record, and price misses. */
    suspend fun removeCustomToken(assetId: String) = update {
        it.copy(
            customTokens = it.customTokens.filterNot { token -> token.assetId == assetId },
            enabled = it.enabled - assetId,
            toggled = it.toggled - assetId,
            priceIdMisses = it.priceIdMisses - assetId,
        )
    }

    /**
     * Attach a custom token's CoinGecko id, or record a miss when [coinGeckoId] is null.
     * With [walletId] set, the change applies only while that wallet is loaded.
     * [customTokensNeedingPriceId] re-polls after [PRICE_ID_RETRY_MILLIS].
     */
    suspend fun setPriceId(assetId: String, coinGeckoId: String?, walletId: String? = null) = update(walletId) {
        if (coinGeckoId == null) {
            it.copy(priceIdMisses = it.priceIdMisses + (assetId to clock.nowMillis()))
        } else {
            it.copy(
                customTokens = it.customTokens.map { token ->
                    if (token.assetId == assetId) token.copy(coinGeckoId = coinGeckoId) else token
                },
                priceIdMisses = it.priceIdMisses - assetId,
            )
        }
    }

    /** Custom tokens worth a price-id lookup: no id yet and no miss recorded within 24h. */
    fun customTokensNeedingPriceId(): List<Asset> {
        val now = clock.nowMillis()
        val selection = state.value
        // A miss recorded at time t makes the token eligible again at t + 86,400,000 ms.
        return custom.value.filter { asset ->
            asset.coinGeckoId == null &&
                (selection.priceIdMisses[asset.id]?.let { now - it >= PRICE_ID_RETRY_MILLIS } ?: true)
        }
    }

    /** True when [network] has no detection record yet or its last one is older than [minIntervalMillis]. */
    fun detectionDue(network: Network, minIntervalMillis: Long): Boolean {
        val last = state.value.lastDetection[network.id] ?: return true
        return clock.nowMillis() - last >= minIntervalMillis
    }

    /**
     * Apply one detection scan:
     * - found known assets auto-enable (appended) unless already enabled or manually toggled.
     * - unknown-token results REPLACE the previous detected list at the scanned networks only;
     *   networks that failed this pass keep their old entries and record no timestamp.
     * - custom tokens are excluded from the detected list.
     * Returns the auto-enabled assets and the unknown tokens that surfaced for the first time.
     */
    suspend fun applyDetection(result: TokenDetectionResult, walletId: String? = null): DetectionChange {
        val now = clock.nowMillis()
        // Assigned inside the transform; if the wallet is not loaded, the transform never runs and
        // both lists stay empty.
        var change = DetectionChange(emptyList(), emptyList())
        update(walletId) { selection ->
            val toggled = selection.toggled.toSet()
            // distinctBy keeps an asset found more than once from being appended twice.
            val newlyEnabled = result.found.mapNotNull { it.asset }
                .filter { it.id !in selection.enabled && it.id !in toggled }
                .distinctBy { it.id }
            val customAssetIds = selection.customTokens.map { it.assetId }.toSet()
            // A network both scanned and failed counts as not scanned, so it gets no timestamp and
            // its old entries stay.
            val scanned = result.scannedNetworks - result.failedNetworks
            val previousByKey = selection.detected.associateBy { it.key }
            // Only unknown contracts on successfully scanned networks qualify; keys that match a
            // custom token are dropped afterwards.
            val detected = result.found
                .filter { it.asset == null && it.contract != null && it.network.id in scanned }
                .map { found ->
                    val key = CustomToken.assetIdFor(found.network, requireNotNull(found.contract))
                    // foundAtMillis carries over from a previous entry with the same key, so a
                    // rescan keeps the first-seen time.
                    DetectedTokenEntry(
                        networkId = found.network.id,
                        contract = requireNotNull(found.contract),
                        balance = found.balance.toString(),
                        foundAtMillis = previousByKey[key]?.foundAtMillis ?: now,
                    )
                }
                .filter { it.key !in customAssetIds }
                .distinctBy { it.key }
            // Entries on scanned networks are replaced wholesale by this pass's results; only
            // unscanned or failed networks keep theirs.
            val kept = selection.detected.filter { it.networkId !in scanned }
            // previousByKey spans every network, so a token already recorded anywhere is never
            // reported as new again.
            val unknownFound = detected.filter { it.key !in previousByKey && it.key !in selection.hiddenDetected }
            change = DetectionChange(
                autoEnabled = newlyEnabled,
                newDetected = unknownFound,
            )
            selection.copy(
                enabled = selection.enabled + newlyEnabled.map { it.id },
                detected = kept + detected,
                lastDetection = selection.lastDetection + scanned.associateWith { now },
            )
        }
        return change
    }

    /** Hide a detected token from the first-seen results until unhidden. */
    suspend fun hideDetected(key: String) = update { it.copy(hiddenDetected = it.hiddenDetected - key + key) }

    suspend fun unhideDetected(key: String) = update { it.copy(hiddenDetected = it.hiddenDetected - key) }

    /** Drop every blob and reset the in-memory view back to the default. */
    suspend fun clear() = mutex.withLock {
        // A store failure is ignored; the in-memory view is reset regardless.
        runCatching { store.clear() }
        loadedWallet.value = null
        publish(defaultSelection(Assets.NEW_WALLET_DEFAULT))
        loaded.value = false
    }

    private suspend fun update(walletId: String? = null, transform: (AssetSelection) -> AssetSelection) =
        mutex.withLock {
            // A call aimed at a wallet that is no longer loaded is dropped, so it cannot write
            // into another wallet's selection.
            if (walletId != null && walletId != loadedWallet.value) return@withLock
            val next = transform(state.value)
            // An unchanged selection is neither saved nor published.
            if (next == state.value) return@withLock
            save(next)
            publish(next)
        }

    private fun publish(selection: AssetSelection) {
        val customAssets = selection.customTokens.mapNotNull { it.toAsset() }
        custom.value = customAssets
        state.value = selection
        // Ids that resolve to neither a built-in nor a custom token are left out of enabledAssets
        // but stay in the selection.
        enabled.value = selection.enabled.mapNotNull { id ->
            Assets.byId(id) ?: customAssets.firstOrNull { it.id == id }
        }
    }

    private suspend fun save(selection: AssetSelection) {
        // With no wallet loaded nothing is persisted, but update still publishes the change.
        val walletId = loadedWallet.value ?: return
        // Write failures are swallowed; the in-memory selection is still published.
        runCatching { store.write(walletId, json.encodeToString(selection)) }
    }

    private fun defaultSelection(assets: List<Asset>): AssetSelection {
        val defaults = assets.map { it.id }
        // Native ids already in the defaults are marked as appended, so the native append does not
        // add them a second time.
        return AssetSelection(enabled = defaults, appendedDefaults = Assets.APPENDED_NATIVE_IDS.filter { it in defaults })
    }

    /** Selection for an existing wallet without a stored blob: the legacy default plus the upgrade additions. */
    private fun migrateV1(): AssetSelection = defaultSelection(Assets.LEGACY_DEFAULT + Assets.UPGRADE_APPENDED)

    /** One-shot append of the natives not yet recorded in appendedDefaults, enabled. */
    private fun AssetSelection.withAppendedNatives(): AssetSelection {
        // Every pending id is recorded in appendedDefaults, even one already enabled, so a later
        // toggle-off is not undone on the next load.
        val pending = Assets.APPENDED_NATIVES.map { it.id }.filter { it !in appendedDefaults }
        if (pending.isEmpty()) return this
        return copy(
            enabled = enabled + pending.filter { it !in enabled },
            appendedDefaults = appendedDefaults + pending,
        )
    }

    companion object {
        /** A custom token with no CoinGecko id is re-polled this long after its last miss. */
        const val PRICE_ID_RETRY_MILLIS: Long = 24L * 60 * 60 * 1000

        /**
         * 6 h = 21,600,000 ms.
         */
        const val DETECTION_REFRESH_INTERVAL_MILLIS: Long = 6L * 60 * 60 * 1000

        /**
         * 24 h = 86,400,000 ms.
         */
        const val DETECTION_START_INTERVAL_MILLIS: Long = 24L * 60 * 60 * 1000
    }
}
