package com.melrora.wallet.session

import com.melrora.wallet.data.CachedAssetHistory
import com.melrora.wallet.data.PortfolioSnapshot
import com.melrora.wallet.data.WalletCache
import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.assets.AssetRegistry
import com.melrora.wallet.kit.assets.DetectionChange
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.DerivationPath
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.security.WalletVault
import com.melrora.wallet.kit.service.AssetBalance
import com.melrora.wallet.kit.service.BroadcastResult
import com.melrora.wallet.kit.service.PriceBook
import com.melrora.wallet.kit.service.PriceIdLookup
import com.melrora.wallet.kit.service.PriceStatus
import com.melrora.wallet.kit.service.PriceTable
import com.melrora.wallet.kit.service.SignedTransaction
import com.melrora.wallet.kit.service.StatusPolling
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.TxReplacementLog
import com.melrora.wallet.kit.service.TxStatus
import com.melrora.wallet.kit.service.WalletError
import com.melrora.wallet.kit.service.WalletException
import com.melrora.wallet.kit.service.WalletService
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Session state of the active wallet: accounts, portfolio balances and prices,
 * per-asset transaction history, and the network/asset error maps — all
 * exposed as [StateFlow]s.
 *
 * Activating a wallet resets all state and repopulates it from the cache.
 */
class WalletRepository internal constructor(
    internal val service: WalletService,
    private val cache: WalletCache,
    private val vault: WalletVault,
    private val fiat: suspend () -> FiatCurrency,
    internal val clock: Clock,
    private val scope: CoroutineScope,
    private val cpuDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val replacements: TxReplacementLog? = null,
    private val registry: AssetRegistry? = null,
    internal val priceBook: PriceBook = PriceBook(service, clock, scope),
) {
    private val walletState = MutableStateFlow<String?>(null)
    val walletId: StateFlow<String?> = walletState.asStateFlow()

    internal val accountsState = MutableStateFlow<WalletAccounts?>(null)
    val accounts: StateFlow<WalletAccounts?> = accountsState.asStateFlow()

    internal val portfolioState = MutableStateFlow(PortfolioState())
    val portfolio: StateFlow<PortfolioState> = portfolioState.asStateFlow()

    private val historyState = MutableStateFlow<Map<String, HistoryState>>(emptyMap())
    val history: StateFlow<Map<String, HistoryState>> = historyState.asStateFlow()

    private val fallbackAssets = MutableStateFlow(Assets.LEGACY_DEFAULT)

    /**
     * The set refresh manages: portfolio balances, price sources, history.
     * The registry's enabled set, or the legacy default set without a registry.
     */
    val enabledAssets: StateFlow<List<Asset>> =
        registry?.enabledAssets
            ?: fallbackAssets.asStateFlow()

    /** Whether pending-transaction status polling may run. */
    private val pollingActive = MutableStateFlow(false)

    /** When each pending record without a broadcast time was first seen — the
     *  fallback "since" for status polling. */
    private val pendingSeenAt = ConcurrentHashMap<String, Long>()

    private val solanaPendingState = MutableStateFlow(false)

    /**
     * True while the active wallet's Solana derivation path has not been
     * stored yet; Solana history is not fetched meanwhile.
     */
    val solanaPathPending: StateFlow<Boolean> = solanaPendingState.asStateFlow()

    /** The home-screen "new assets found" notice, acknowledged via
     *  [onDetectionNoticeShown]. */
    internal val detectionState = MutableStateFlow<DetectionChange?>(null)
    val detection: StateFlow<DetectionChange?> = detectionState.asStateFlow()

    /** Set by [refreshByUser]: the next refresh forces a price refresh.
     *  Guarded by this repository's lock. */
    private var forcePrices = false

    /** A request arriving while a refresh is in flight reruns it once it
     *  finishes instead of spawning a second one. Guarded by this
     *  repository's lock. */
    private var refreshAgain = false

    /** The currently running refresh, if any. Guarded by this repository's
     *  lock. */
    private var refreshJob: Job? = null

    /** Per-asset first-page history jobs, mutated under this map's lock. */
    private val historyJobs = mutableMapOf<String, Job>()

    /** In-flight `loadMoreHistory` jobs per asset — tracked apart from
     *  [historyJobs] so "load more" never coalesces with a first-page load.
     *  Guarded by [historyJobs]'s lock. */
    private val moreJobs = mutableMapOf<String, Job>()

    /** Serialises history cache writes; each save rebuilds the snapshot
     *  under the lock from whatever the history slots hold at that moment. */
    private val historyWrites = Mutex()

    /**
     * The active wallet's unannotated records per asset; [history] publishes
     * them annotated against every other asset's records (see [annotated]).
     */
    private val rawHistory = MutableStateFlow<Map<String, List<TxRecord>>>(emptyMap())

    init {
        // Registry metadata changes re-annotate the history and save it once.
        registry?.let { reg ->
            scope.launch {
                // Changes for a wallet that is no longer active are ignored.
                reg.customAssets.collect {
                    val walletId = reg.walletId.value ?: return@collect
                    if (!isCurrent(walletId)) return@collect
                    reannotate()
                    saveHistory(walletId)
                }
            }
            scope.launch { collectNewAssets(reg) }
        }
        scope.launch {
            // The silent reloads started by pollPending rewrite historyState. The pending map only
            // changes when a pending record appears, settles or moves the oldest time, so the loop
            // is not restarted by its own reloads.
            combine(pollingActive, historyState) { active, history ->
                pendingAssetsIfActive(active, history)
            }.distinctUntilChanged().collectLatest { pending ->
                // collectLatest restarts the polling whenever the pending
                // set or the active flag changes.
                pollPendingIfAny(pending)
            }
        }
    }

    internal fun pendingAssets(history: Map<String, HistoryState>): Map<String, Long> {
        val now = clock.nowMillis()
        return history
            .mapValues { (_, state) ->
                state.records
                    .orEmpty()
                    .filter { it.status == TxStatus.PENDING }
                    .minOfOrNull { record ->
                        record.broadcastAtMillis
                            ?: pendingSeenAt.getOrPut(record.id) { now }
                    }
            }
            .mapNotNull { (key, since) -> since?.let { key to it } }
            .toMap()
    }

    /**
     * Silently reloads each pending asset's history on its network's status
     * polling interval, measured from the oldest pending record's time.
     */
    internal suspend fun pollPending(pending: Map<String, Long>) {
        val polledAt = HashMap<String, Long>()
        var elapsed = 0L
        while (true) {
            val now = clock.nowMillis()
            val waits = pending.mapNotNull { (assetId, since) ->
                asset(assetId)?.let { found ->
                    val interval = StatusPolling.intervalMillis(found.network, now - since)
                    // Each asset's next due time is its last poll (0 before the first) plus its
                    // current interval, counted on this loop's elapsed clock. Example: intervals
                    // of 10 s for A and 30 s for B give waits of 10 s and 30 s. After the first
                    // delay, elapsed is 10 s and A is stamped at 10 s, so the next round waits 10
                    // s for A and 20 s for B.
                    assetId to ((polledAt[assetId] ?: 0L) + interval - elapsed).coerceAtLeast(0L)
                }
            }.toMap()
            // When no pending asset resolves to a known asset, the loop ends instead of spinning
            // on an empty map.
            if (waits.isEmpty()) return
            val wait = waits.values.min()
            delay(wait)
            elapsed += wait
            // Every asset whose wait ran out during this delay is reloaded in the same call, not
            // only the one that set the minimum.
            val due = waits.filterValues { it <= wait }.keys
            due.forEach { polledAt[it] = elapsed }
            loadHistory(
                due.mapNotNull { asset(it) },
                force = true,
                silent = true,
            )
        }
    }

    fun setPollingActive(active: Boolean) {
        pollingActive.value = active
    }

    fun asset(id: String): Asset? = registry?.byId(id) ?: Assets.byId(id)

    suspend fun activate(walletId: String) {
        // clear() nulls the wallet id before the new one is set, so the previous wallet's jobs
        // fail their isCurrent checks.
        clear()
        walletState.update { walletId }
        val store = solanaPaths
        // Solana history is held back when a path store exists but holds no path for this wallet,
        // or reading it fails.
        solanaPendingState.value = store != null &&
            runCatching { store.load(walletId) }.getOrNull() == null
        restoreFromCache()
    }

    internal fun isCurrent(walletId: String): Boolean = walletState.value == walletId

    /** Paint previously fetched data before any network call. */
    suspend fun restoreFromCache() {
        val walletId = walletState.value ?: return
        val cachedAccounts = cache.loadAccounts(walletId)?.let { loaded ->
            withSolanaPath(walletId, loaded)
        }
        // activate() may run again during any suspending load, so each step checks the wallet is
        // still current before publishing.
        if (!isCurrent(walletId)) return
        if (cachedAccounts != null) accountsState.update { cachedAccounts }
        replacements?.let { replacementHistory ->
            walletResult { restoreReplacementEntries(replacementHistory) }
        }
        val cachedHistory = cache.loadHistory(walletId)
        if (!isCurrent(walletId)) return
        if (cachedHistory.isNotEmpty()) {
            // Live state wins if a fetch raced this restore.
            rawHistory.update { cachedHistory.mapValues { entry -> entry.value.records } + it }
            historyState.update { current ->
                cachedHistory.mapValues { (assetId, cached) ->
                    HistoryState(
                        records = annotated(assetId, cached.records),
                        loadedAtMillis = cached.loadedAtMillis,
                    )
                } + current
            }
        }
        val cachedPortfolio = cache.loadPortfolio(walletId)
        if (!isCurrent(walletId)) return
        if (cachedPortfolio != null) {
            portfolioState.update {
                it.copy(
                    balances = cachedPortfolio.balances,
                    balancesUpdatedAtMillis = cachedPortfolio.balancesUpdatedAtMillis,
                    hasData = cachedPortfolio.balances.isNotEmpty(),
                )
            }
        }
        val currency = fiat()
        val prices = priceBook.status(currency, priceKeys())
        if (isCurrent(walletId)) applyPrices(prices)
    }

    suspend fun ensureAccounts(): WalletAccounts {
        accountsState.value?.let { return it }
        val walletId = walletState.value ?: error("no active wallet")
        // The cache wins over derivation, and cached accounts are not saved again.
        cache.loadAccounts(walletId)?.let { loaded ->
            val selected = withSolanaPath(walletId, loaded)
            if (isCurrent(walletId)) accountsState.update { selected }
            return selected
        }
        val mnemonic = vault.loadMnemonic(walletId) ?: error("no wallet")
        // Deriving from the mnemonic runs on cpuDispatcher, off the caller's dispatcher.
        val derived = withContext(cpuDispatcher) { service.deriveAccounts(mnemonic) }
        val selected = withSolanaPath(walletId, derived)
        adoptAccounts(walletId, selected)
        return selected
    }

    private suspend fun withSolanaPath(
        walletId: String,
        accounts: WalletAccounts,
    ): WalletAccounts {
        val path = runCatching { solanaPaths?.load(walletId) }.getOrNull()
            ?: return accounts
        val selected = runCatching { DerivationPath.parse(path) }.getOrNull()
            ?: return accounts
        return accounts.withPath(Networks.SOLANA, selected)
    }

    private suspend fun ensureSolanaPath(
        walletId: String,
        accounts: WalletAccounts,
    ): Boolean = decideSolanaPath(walletId, accounts).also { ready ->
        if (ready && isCurrent(walletId) && solanaPendingState.value) {
            // Cleared once, on the first ready check, and the Solana histories that were held back
            // are then fetched.
            solanaPendingState.update { false }
            val solanaRecords = enabledAssets.value.filter {
                it.network.family == ChainFamily.SOLANA && it.id in history.value
            }
            if (solanaRecords.isNotEmpty()) {
                loadHistory(solanaRecords, force = true)
            }
        }
    }

    private suspend fun decideSolanaPath(
        walletId: String,
        accounts: WalletAccounts,
    ): Boolean {
        // Without a path store, with a stored path, or with no alternate Solana paths, the current
        // selection stands and Solana is ready.
        val store = solanaPaths ?: return true
        runCatching { store.load(walletId) }.getOrNull()?.let { return true }
        if (accounts.alternatesOf(Networks.SOLANA).isEmpty()) return true
        // A failed discovery leaves Solana pending, so a later refresh tries again.
        val path = walletResult { service.discoverSolanaPath(accounts) }.getOrNull()
            ?: return false
        if (!isCurrent(walletId)) return false
        // A failed save does not stop the discovered path from being adopted for this session.
        runCatching { store.save(walletId, path.toString()) }
        adoptAccounts(walletId, accounts.withPath(Networks.SOLANA, path))
        return true
    }

    /** A sent transaction may have created the selected Solana account. */
    suspend fun adoptAccounts(accounts: WalletAccounts) {
        val walletId = walletState.value ?: error("no active wallet")
        adoptAccounts(walletId, accounts)
    }

    private suspend fun adoptAccounts(walletId: String, accounts: WalletAccounts) {
        cache.saveAccounts(walletId, accounts)
        if (isCurrent(walletId)) {
            accountsState.update { accounts }
        }
    }

    /**
     * Fetches the active wallet's balances and prices in the repository
     * scope and returns immediately. Refreshes never interleave: while one
     * runs, further requests rearm it to run once more. Returns the launched
     * job, or the running one for a request that was coalesced into it.
     */
    fun refresh(): Job {
        synchronized(this) {
            // A finished job is ignored here, so a completed refresh never swallows a new request.
            val running = refreshJob?.takeIf { it.isActive }
            if (running != null) {
                refreshAgain = true
                return running
            }
            return scope.launch {
                do {
                    // The flag is cleared before each pass, so only requests that arrive during
                    // this pass cause another one. Several such requests still produce a single
                    // rerun.
                    synchronized(this@WalletRepository) { refreshAgain = false }
                    refreshNow()
                    val again = synchronized(this@WalletRepository) {
                        // Deciding to stop releases the slot under the same lock, so a later
                        // request launches a new refresh.
                        refreshAgain.also { if (!it) refreshJob = null }
                    }
                } while (again)
            }.also { refreshJob = it }
        }
    }

    /**
     * The user-initiated refresh: checks for new tokens if due and forces the
     * prices to refresh too.
     */
    fun refreshByUser(): Job {
        // 6 h = 21,600,000 ms minimum between token detection checks for a user refresh.
        detectTokensIfDue(AssetRegistry.DETECTION_REFRESH_INTERVAL_MILLIS)
        // Set before refresh(). If a refresh is already running, the rerun it is rearmed for
        // consumes the flag.
        synchronized(this) { forcePrices = true }
        return refresh()
    }

    /** The set the portfolio currently manages (observe [enabledAssets] to
     *  track toggles). */
    val assets: List<Asset> get() = enabledAssets.value

    /**
     * Refreshes unless a refresh already ran and the balances are younger
     * than [maxAgeMillis].
     */
    fun refreshIfStale(maxAgeMillis: Long) {
        val previouslyRefreshed = portfolioState.value.refreshedOnce
        val balanceAge = portfolioState.value.balancesUpdatedAtMillis?.let {
            clock.nowMillis() - it
        }
        // Example: with maxAgeMillis 60,000 and balances stamped 30,000 ms ago after a refresh,
        // nothing runs. At 60,000 ms, with no stamp, or before any refresh, it refreshes.
        if (!previouslyRefreshed || balanceAge == null || balanceAge >= maxAgeMillis) {
            refresh()
        }
    }

    private suspend fun refreshNow() {
        val walletId = walletState.value ?: return
        val loadedAccounts = accountsState.value ?: return
        // This may discover a Solana path and adopt accounts with it. The accounts are read again
        // on the next line so the balances use the selected path.
        val solanaReady = ensureSolanaPath(walletId, loadedAccounts)
        val accounts = accountsState.value ?: return
        // While the Solana path is undecided, Solana assets are left out of this refresh. They
        // join a later refresh once a path is decided.
        val targets = enabledAssets.value.let { assets ->
            if (solanaReady ||
                assets.none { it.network.family == ChainFamily.SOLANA }
            ) {
                assets
            } else {
                assets.filterNot { it.network.family == ChainFamily.SOLANA }
            }
        }
        if (targets.isEmpty()) {
            // Nothing to fetch: mark the portfolio loaded without touching
            // the cache.
            portfolioState.update { it.copy(hasData = true, refreshedOnce = true) }
            return
        }

        portfolioState.update { it.copy(refreshing = true) }
        // Read and reset together under the lock, so a forced price refresh is applied once, by
        // whichever pass reaches this point first.
        val forced = synchronized(this) {
            val value = forcePrices
            forcePrices = false
            value
        }
        try {
            val fiatCurrency = fiat()
            coroutineScope {
                // Prices load concurrently with the balance stream. They are awaited before the
                // errors are written, so refreshedOnce is only set when both are done.
                val pricesRequest = async {
                    val status = priceBook.refresh(fiatCurrency, priceKeys(), forced)
                    if (isCurrent(walletId)) applyPrices(status)
                }
                val balances = service.streamBalances(accounts, targets) { part ->
                    if (isCurrent(walletId)) {
                        // Each streamed portion is merged as it arrives, so balances appear
                        // portion by portion rather than all at the end.
                        portfolioState.update { merged(it, part, clock.nowMillis()) }
                    }
                }
                pricesRequest.await()
                // A wallet switch may have landed after the final update.
                if (!isCurrent(walletId)) return@coroutineScope
                val (networkErrors, assetErrors) = errorsOf(balances)
                portfolioState.update {
                    it.copy(
                        networkErrors = networkErrors,
                        assetErrors = assetErrors,
                        refreshedOnce = true,
                    )
                }
            }
            if (!isCurrent(walletId)) return
            val snapshot = portfolioState.value
            if (snapshot.balances.isNotEmpty()) {
                // Saved with the balances' own timestamp, or now if none was
                // stamped.
                cache.savePortfolio(
                    walletId,
                    PortfolioSnapshot(
                        snapshot.balances,
                        snapshot.balancesUpdatedAtMillis ?: clock.nowMillis(),
                    ),
                )
            }
            // Newly resolved CoinGecko IDs need another price pass.
            if (resolvePriceIds(walletId) && isCurrent(walletId)) {
                val status = priceBook.refresh(fiatCurrency, priceKeys())
                if (isCurrent(walletId)) applyPrices(status)
            }
        } finally {
            // Scoped to the wallet this request started for.
            if (isCurrent(walletId)) {
                // After a wallet switch, clear() has already reset the portfolio, so clearing the
                // flag here would only touch the new wallet's state.
                portfolioState.update { it.copy(refreshing = false) }
            }
        }
    }

    /**
     * Overlays [part] (one portion of a refresh) onto [current]: read amounts
     * replace the stored balances, and the errors of the networks and assets
     * in [part] are replaced by its own. Any read amount stamps
     * [now] as the balances' update time.
     */
    internal fun merged(current: PortfolioState, part: List<AssetBalance>, now: Long): PortfolioState {
        // Example: current {A: 5, B: 7} merged with part [A = 6, B = null] gives {A: 6, B: 7}. The
        // update time becomes now because A was read.
        val balances = current.balances.toMutableMap()
        for (balance in part) {
            // A failed read keeps the last known amount rather than dropping the balance.
            val amount = balance.amount ?: continue
            balances[balance.asset.id] = amount
        }
        val read = part.filter { it.amount != null }
        // An asset whose amount was read leaves the frozen set and rejoins it only if this read
        // reports it frozen. Assets that were not read keep their previous flag.
        val frozen = current.frozen - read.map { it.asset.id }.toSet() +
            read.filter { it.frozen }.map { it.asset.id }
        // Errors are replaced only for the networks and assets present in part, so errors reported
        // by other portions of the same refresh stay.
        val networks = part.map { it.asset.network.id }.toSet()
        val (networkErrors, assetErrors) = errorsOf(part)
        val anySuccess = read.isNotEmpty()
        return current.copy(
            balances = balances,
            frozen = frozen,
            networkErrors = current.networkErrors.filterKeys { it !in networks } + networkErrors,
            assetErrors = current.assetErrors.filterKeys { id -> part.none { it.asset.id == id } } + assetErrors,
            balancesUpdatedAtMillis = if (anySuccess) now else current.balancesUpdatedAtMillis,
            hasData = current.hasData || anySuccess,
        )
    }

    internal fun applyPrices(status: PriceStatus) {
        portfolioState.update {
            it.copy(
                prices = status.table,
                pricesFailed = status.failed,
                pricesFailure = status.failure,
                pricesUpdatedAtMillis = status.updatedAtMillis,
            )
        }
    }

    /** Price keys of the enabled assets and of their networks' native assets. */
    internal fun priceKeys(): List<String> {
        val assets = enabledAssets.value
        // Native assets are included even when they are not enabled, so an enabled token adds its
        // network's native price key.
        val nativeIds = assets.map { it.network.nativeAssetId }.distinct()
        val natives = nativeIds.mapNotNull { asset(it) }
        return (assets + natives).mapNotNull(Asset::priceKey).distinct()
    }

    suspend fun priceTable(fiat: FiatCurrency): PriceTable? = priceBook.table(fiat)

    /** Looks up CoinGecko IDs for a few custom tokens; true if any was found. */
    private suspend fun resolvePriceIds(walletId: String): Boolean {
        val registry = registry ?: return false
        var added = false
        // Capped at PRICE_ID_LOOKUPS_PER_REFRESH (3) lookups per refresh.
        registry.customTokensNeedingPriceId().take(PRICE_ID_LOOKUPS_PER_REFRESH).forEach { token ->
            if (!isCurrent(walletId)) return added
            when (val lookup = walletResult { service.resolvePriceId(token) }.getOrNull()) {
                is PriceIdLookup.Found -> {
                    registry.setPriceId(token.id, lookup.coinGeckoId, walletId)
                    added = true
                }
                // NotListed stores a null price id and does not count as found, so it triggers no
                // extra price pass.
                PriceIdLookup.NotListed ->
                    registry.setPriceId(token.id, null, walletId)
                // A failed lookup leaves the token untouched and ends the round.
                PriceIdLookup.Failed, null -> return added
            }
        }
        return added
    }

    /** Checks the token networks whose detection is due for newly received
     *  tokens; one check runs at a time. */
    fun detectTokensIfDue(minIntervalMillis: Long) {
        val registry = registry ?: return
        val walletId = walletState.value ?: return
        val accounts = accountsState.value ?: return
        // Runs only when the registry is on the same wallet and no check is already running.
        if (detectionJob?.isActive == true || registry.walletId.value != walletId) return
        val networks = Networks.tokenNetworks.filter { registry.detectionDue(it, minIntervalMillis) }
        if (networks.isEmpty()) return
        detectionJob = scope.launch {
            runTokenDetection(networks, accounts, walletId, registry)
        }
    }

    fun onDetectionNoticeShown() {
        detectionState.update { null }
    }

    /**
     * Fetches the history of [assets] unless it was loaded within
     * [maxAgeMillis] (`force = true` always fetches). A [silent] load shows no
     * loading state and leaves the previous list in place on failure.
     */
    fun loadHistory(
        assets: List<Asset>,
        force: Boolean = false,
        maxAgeMillis: Long = HISTORY_MAX_AGE_MILLIS,
        silent: Boolean = false,
    ) {
        val walletId = walletState.value ?: return
        val accounts = accountsState.value ?: return
        synchronized(historyJobs) {
            assets.forEach { asset ->
                if (historyJobs[asset.id]?.isActive == true) return@forEach
                // Until the Solana path is decided, the slot gets a non-null, possibly empty list
                // and no loading flag. Having the key in history lets ensureSolanaPath reload it
                // once the path is settled.
                if (asset.network.family == ChainFamily.SOLANA && solanaPendingState.value) {
                    historyState.update { current ->
                        val state = current[asset.id] ?: HistoryState()
                        current + (
                            asset.id to state.copy(
                                records = current[asset.id]?.records.orEmpty(),
                                loading = false,
                            )
                        )
                    }
                    return@forEach
                }
                val cached = historyState.value[asset.id]
                // A list counts as fresh only when it has both records and a load time. A slot
                // without a load time is always fetched.
                val upToDate = cached?.records != null &&
                    cached.loadedAtMillis?.let { clock.nowMillis() - it < maxAgeMillis } == true
                if (upToDate && !force) return@forEach
                if (!silent) {
                    historyState.update {
                        it + (asset.id to (cached ?: HistoryState()).copy(loading = true))
                    }
                }
                historyJobs[asset.id] = scope.launch {
                    replacements?.let { log -> walletResult { loadReplacementEntries(log) } }
                    val result = walletResult { service.historyPage(asset, accounts) }
                    if (!isCurrent(walletId)) return@launch // cleared/switched mid-fetch
                    var pendingVanished = false
                    if (result.isSuccess) {
                        val fetched = result.getOrThrow()
                        rawHistory.update { current ->
                            val existing = current[asset.id].orEmpty()
                            val extended = historyState.value[asset.id]?.extended == true
                            // This is checked against the raw list before it is replaced. A record
                            // that was pending before but is not pending on the fresh page counts
                            // as vanished.
                            val vanished = existing
                                .filter { it.status == TxStatus.PENDING }
                                .any { previous ->
                                    fetched.records.none {
                                        it.id == previous.id && it.status == TxStatus.PENDING
                                    }
                                }
                            pendingVanished = vanished
                            // A plain refresh reloads the first page only; an
                            // extended list keeps its already-loaded older pages.
                            val records = if (extended) {
                                withNewestPage(existing, fetched.records)
                            } else {
                                fetched.records
                            }
                            current + (asset.id to records)
                        }
                    }
                    historyState.update { current ->
                        val slot = current[asset.id] ?: HistoryState()
                        // An extended list keeps its cursor for the next older page. Otherwise the
                        // fresh page's cursor replaces it, since the list is back to one page.
                        val state = result.fold(
                            onSuccess = {
                                slot.copy(
                                    records = annotated(
                                        asset.id,
                                        rawHistory.value[asset.id].orEmpty(),
                                    ),
                                    error = null,
                                    loading = false,
                                    loadedAtMillis = clock.nowMillis(),
                                    next = if (slot.extended) slot.next else it.next,
                                )
                            },
                            // A silent load leaves the previous state untouched.
                            onFailure = { error ->
                                if (silent) slot
                                else {
                                    slot.copy(
                                        error = error.toWalletError(),
                                        loading = false,
                                    )
                                }
                            },
                        )
                        current + (asset.id to state)
                    }
                    if (result.isSuccess) {
                        // Every other asset's annotation reads these records too, so all lists are
                        // re-annotated before the cache write.
                        reannotate()
                        saveHistory(walletId)
                        // A pending record that vanished from the fresh page
                        // has settled: refresh the balances.
                        if (pendingVanished) refresh()
                    }
                }
            }
        }
    }

    /** Loads the next page for [assets] and appends its records not yet seen. */
    fun loadMoreHistory(assets: List<Asset>) {
        val walletId = walletState.value ?: return
        val accounts = accountsState.value ?: return
        synchronized(historyJobs) {
            assets.forEach { asset ->
                if (moreJobs[asset.id]?.isActive == true) return@forEach
                val current = historyState.value[asset.id] ?: return@forEach
                // Without a cursor there is no page to request, and no loading state is shown.
                val pager = current.next ?: return@forEach
                historyState.update {
                    val slot = it[asset.id] ?: return@update it
                    it + (asset.id to slot.copy(loadingMore = true, loadMoreError = null))
                }
                moreJobs[asset.id] = scope.launch {
                    val result = walletResult { service.historyPage(asset, accounts, pager) }
                    if (!isCurrent(walletId)) return@launch // cleared/switched
                    if (result.isSuccess) {
                        val page = result.getOrThrow()
                        rawHistory.update { raw ->
                            val seen = raw[asset.id].orEmpty().map { it.id }.toSet()
                            raw + (
                                asset.id to
                                    (raw[asset.id].orEmpty() + page.records.filterNot { it.id in seen })
                                )
                        }
                    }
                    historyState.update { current ->
                        val slot = current[asset.id] ?: return@update current
                        current + (
                            asset.id to result.fold(
                                onSuccess = {
                                    slot.copy(
                                        records = annotated(
                                            asset.id,
                                            rawHistory.value[asset.id].orEmpty(),
                                        ),
                                        next = it.next,
                                        extended = true,
                                        loadingMore = false,
                                    )
                                },
                                onFailure = {
                                    slot.copy(loadingMore = false, loadMoreError = it.toWalletError())
                                },
                            )
                        )
                    }
                    if (result.isSuccess) {
                        reannotate()
                        saveHistory(walletId)
                    }
                }
            }
        }
    }

    /** Persists every loaded, timestamped history list. */
    private suspend fun saveHistory(walletId: String) {
        historyWrites.withLock {
            // The wallet may have been cleared or replaced while this write
            // was waiting.
            if (!isCurrent(walletId)) return
            // The cache keeps raw records; the published lists are annotated.
            val raw = rawHistory.value
            cache.saveHistory(
                walletId,
                history.value.mapNotNull { (assetId, state) ->
                    val records = raw[assetId] ?: return@mapNotNull null
                    // Slots without raw records or a load time, such as one still loading its
                    // first page, are not written.
                    val loadedAt = state.loadedAtMillis ?: return@mapNotNull null
                    assetId to CachedAssetHistory(records, loadedAt)
                }.toMap(),
            )
        }
    }

    /** [records] annotated by the replacement log against every other
     *  asset's raw records. */
    private fun annotated(
        assetId: String,
        records: List<TxRecord>,
    ): List<TxRecord> {
        val replacementHistory = replacements ?: return records
        // Falls back to the first record's asset when neither registry knows the id. An empty list
        // with an unknown id is returned unannotated.
        val asset = asset(assetId) ?: records.firstOrNull()?.asset ?: return records
        // The log receives every other asset's raw records, not only this asset's.
        val others = rawHistory.value
            .filterKeys { it != assetId }
            .values.flatten()
        return replacementHistory.annotate(asset, records, others)
    }

    /** Re-annotates all published history from the raw map. */
    private fun reannotate() {
        if (replacements == null) return
        val raw = rawHistory.value
        historyState.update { current ->
            current.mapValues { (assetId, state) ->
                val records = raw[assetId] ?: return@mapValues state
                state.copy(records = annotated(assetId, records))
            }
        }
    }

    /**
     * Records a broadcast replacement that was not rejected, then refreshes
     * and reloads the history of the original's and the new transaction's
     * assets.
     */
    suspend fun recordReplacement(
        signed: SignedTransaction,
        result: BroadcastResult,
    ) {
        val replacementHistory = replacements ?: return
        val intent = signed.prepared.summary.replacement ?: return
        // Rejected broadcasts are not recorded. Without an original asset, only the new
        // transaction's asset is reloaded.
        if (result is BroadcastResult.Rejected) return
        walletResult { recordReplacement(replacementHistory, signed, result) }
        reannotate()
        refresh()
        val affected = listOfNotNull(intent.original?.asset, signed.prepared.summary.asset)
            .distinctBy { it.id }
        loadHistory(affected, force = true)
    }

    /**
     * Called right after a transaction is broadcast: refreshes the balances
     * and reloads the asset's history.
     */
    fun onTransactionSent(asset: Asset) {
        refresh()
        loadHistory(listOf(asset), force = true)
    }

    /**
     * Wipes every per-wallet live value (call on lock / reset) and cancels
     * the running refresh, detection and history jobs.
     */
    fun clear() {
        // Nulled first, so running jobs that resume before their cancellation lands fail isCurrent
        // and publish nothing.
        walletState.update { null }
        synchronized(this) {
            refreshJob?.cancel()
            refreshAgain = false
            forcePrices = false
        }
        detectionJob?.cancel()
        synchronized(historyJobs) {
            historyJobs.values.forEach { it.cancel() }
            historyJobs.clear()
            moreJobs.values.forEach { it.cancel() }
            moreJobs.clear()
        }
        pendingSeenAt.clear()
        accountsState.update { null }
        solanaPendingState.update { false }
        portfolioState.update { PortfolioState() }
        historyState.update { emptyMap() }
        rawHistory.update { emptyMap() }
        detectionState.update { null }
    }

    companion object {
        private const val PRICE_ID_LOOKUPS_PER_REFRESH = 3

        /** Default age under which [loadHistory] skips a fetch. */
        const val HISTORY_MAX_AGE_MILLIS = 60_000L

        /**
         * Merges a freshly loaded first page into [previous]: the new page's
         * records win, and only settled records of [previous] that the page
         * does not contain (by id or hash) are kept.
         */
        fun withNewestPage(
            previous: List<TxRecord>,
            newest: List<TxRecord>,
        ): List<TxRecord> {
            val ids = newest.map(TxRecord::id).toSet()
            val hashes = newest.map { it.hash.lowercase() }.toSet()
            // Pending records of the previous list are always dropped, so the fresh page alone
            // decides what is still pending. Hashes compare case-insensitively, so the same
            // transaction in a different hex case is not kept twice.
            val kept = previous.filter { record ->
                record.status != TxStatus.PENDING &&
                    record.id !in ids &&
                    record.hash.lowercase() !in hashes
            }
            // Pending records come first, then newest first. Example: newest [C settled t=9] and
            // previous [A pending t=10, B settled t=5] give [C, B]; A is dropped because it is
            // pending.
            return (newest + kept).sortedWith(newestFirst)
        }
    }

    @Volatile
    var solanaPaths: SolanaPathStore? = null

    /** The running token detection, if any. */
    private var detectionJob: Job? = null
}

/**
 * Splits per-asset balance failures by whether they belong to a single
 * unavailable network or to an individual asset.
 */
fun errorsOf(balances: List<AssetBalance>): Pair<Map<String, WalletError>, Map<String, WalletError>> {
    // A null amount marks a failed balance; the error is read only from these entries.
    val failed = balances.filter { it.amount == null }
    // A network counts as failed only when every balance on it failed: 3 of 3 gives one network
    // error, 2 of 3 gives two asset errors.
    val fullyFailedNetworks = failed
        .groupBy { it.asset.network.id }
        .filter { (network, unavailable) -> unavailable.size == balances.count { it.asset.network.id == network } }
        .mapValues { (_, unavailable) -> unavailable.first().error ?: WalletError.ServiceUnavailable }
    // Assets on a fully failed network are left out, so each failure is reported once.
    val perAsset = failed
        .filterNot { fullyFailedNetworks.containsKey(it.asset.network.id) }
        .associate { it.asset.id to (it.error ?: WalletError.InvalidResponse) }
    return fullyFailedNetworks to perAsset
}

/**
 * Runs [block] and wraps its outcome in a [Result]. Cancellation is rethrown;
 * any other exception becomes a failure.
 */
suspend fun <T> walletResult(block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (cancellation: CancellationException) {
        // Rethrown so cancellation still stops the coroutine instead of becoming a failure result.
        throw cancellation
    } catch (e: Exception) {
        Result.failure(e)
    }

fun Throwable.toWalletError(): WalletError = (this as? WalletException)?.error
    ?: WalletError.ServiceUnavailable
