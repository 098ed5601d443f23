package com.melrora.wallet.session

import com.melrora.wallet.data.WalletCache
import com.melrora.wallet.kit.assets.AssetRegistry
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.security.MnemonicSource
import com.melrora.wallet.kit.service.SentTransactionLog
import com.melrora.wallet.kit.service.TxReplacementLog
import com.melrora.wallet.kit.service.WalletError
import com.melrora.wallet.kit.service.WalletException
import com.melrora.wallet.kit.service.WalletService
import com.melrora.wallet.kit.wallets.AddWalletResult
import com.melrora.wallet.kit.wallets.DeleteWalletResult
import com.melrora.wallet.kit.wallets.RenameWalletResult
import com.melrora.wallet.kit.wallets.WalletFingerprint
import com.melrora.wallet.kit.wallets.WalletInfo
import com.melrora.wallet.kit.wallets.WalletNameDefaults
import com.melrora.wallet.kit.wallets.WalletRegistry
import com.melrora.wallet.kit.wallets.WalletsState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The wallet list, plus retargeting the live [WalletRepository] from one wallet to another.
 *
 * The wallets themselves — secrets included — live in [WalletRegistry].
 */
class WalletManager internal constructor(
    private val registry: WalletRegistry,

    private val repository: WalletRepository,

    internal val cache: WalletCache,

    internal val service: WalletService,

    private val names: WalletNameDefaults,

    internal val assets: AssetRegistry? = null,

    private val sentLog: SentTransactionLog? = null,

    private val replacements: TxReplacementLog? = null,

    private val cpuDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Serializes every operation that retargets the repository, so two switches cannot
     * interleave their clear-then-repoint.
     */
    private val switchLock = Mutex()

    /** The observable wallet state. */
    val state: StateFlow<WalletsState> = registry.state

    /** The wallet list. */
    val wallets: List<WalletInfo> get() = registry.wallets

    /** The active wallet, as the registry reports it. */
    val active: WalletInfo? get() = registry.active

    /**
     * Load this session's wallet list and start showing the saved active one, or show
     * nothing when there is none.
     */
    suspend fun load(): WalletsState = exclusive {
        val loaded = registry.load(names)
        // activate returns Unit, never null, so the elvis branch runs only when there is no saved
        // active id.
        loaded.activeId?.let { activate(it) } ?: deactivate()
        loaded
    }

    /**
     * Switch the active wallet.
     *
     * The repository is cleared and repointed only when it is not already on the target,
     * so a retry is a no-op. Null means the id is gone — see [WalletRegistry.setActive].
     */
    suspend fun switchTo(walletId: String): WalletInfo? = exclusive {
        // An unknown id returns before the repository is touched, so whatever it was showing
        // stays.
        val wallet = registry.setActive(walletId) ?: return@exclusive null

        // Only retarget what is actually shown under the wrong wallet.
        if (repository.walletId.value != walletId) activate(walletId)
        wallet
    }

    /** The default name the next new wallet would get, counted over the current list. */
    fun defaultName(): String = registry.defaultName(names)

    /** The wallet that already holds [mnemonic], if any. */
    suspend fun findDuplicate(mnemonic: Mnemonic): WalletInfo? = registry.findDuplicate(mnemonic)

    /**
     * Add [mnemonic] to the list.
     *
     * [backedUp] is recorded alongside it. [name] defaults to the generated [defaultName].
     * The accounts are derived on [cpuDispatcher].
     */
    suspend fun add(
        mnemonic: Mnemonic,
        backedUp: Boolean,
        name: String? = null,
        activate: Boolean = true,
        created: Boolean = false,
    ): AddWalletResult = exclusive {
        // Refuse before doing the work below: a full list must not cost a derivation.
        if (!registry.state.value.canAdd) return@exclusive AddWalletResult.LimitReached

        // This runs under the lock and non-cancellable, so other switches wait for the whole
        // derivation.
        val accounts = withContext(cpuDispatcher) { service.deriveAccounts(mnemonic) }
        // When the accounts give no fingerprint, the registry derives one from the mnemonic
        // instead.
        val fingerprint = WalletFingerprint.of(accounts) ?: registry.fingerprint(mnemonic)

        val result = registry.add(
            mnemonic = mnemonic,
            name = name ?: registry.defaultName(names),
            backedUp = backedUp,
            fingerprint = fingerprint,
            activate = activate,
            // A newly created wallet records the Solana derivation path it was made with.
            solanaPath = if (created) Networks.SOLANA.derivationPath.toString() else null,
            prepare = { walletId ->
                assets?.initializeForNewWallet(walletId)
                // Seed this wallet's cache from the accounts just derived.
                cache.saveAccounts(walletId, accounts)
            },
        )

        // If the registry moved the active wallet, point the repository at it.
        if (result is AddWalletResult.Added) {
            // With activate = false the registry's active id is unchanged, so the check below
            // finds nothing to retarget.
            registry.state.value.activeId?.let { activeId ->
                if (repository.walletId.value != activeId) activate(activeId)
            }
        }
        result
    }

    /** Give a wallet a new name. */
    suspend fun rename(walletId: String, name: String): RenameWalletResult =
        registry.rename(walletId, name)

    /** Move a wallet to [toIndex] in the list. */
    suspend fun move(walletId: String, toIndex: Int): Boolean = registry.move(walletId, toIndex)

    /** Put the wallets in the order their IDs are listed. */
    suspend fun reorder(orderedIds: List<String>): Boolean = registry.reorder(orderedIds)

    /** Mark a wallet as backed up. */
    suspend fun markBackedUp(walletId: String): Boolean =
        registry.setBackedUp(walletId, backedUp = true)

    /**
     * Delete a wallet.
     *
     * When the wallet is shown, the repository is cleared before the list is changed.
     * Afterwards — also when the delete throws — the repository converges on the
     * registry's [activeId][WalletsState.activeId].
     */
    suspend fun delete(walletId: String): DeleteWalletResult = exclusive {
        // Read before deactivate, which would otherwise always make this false.
        val wasShown = repository.walletId.value == walletId

        if (wasShown) deactivate()

        // On failure the repository is restored, so a shown wallet that failed to delete is shown
        // again.
        val result = try {
            registry.delete(walletId)
        } catch (e: Throwable) {
            // Restore the repository from the registry's active wallet before rethrowing.
            registry.state.value.activeId?.let { activeId ->
                if (repository.walletId.value != activeId) activate(activeId)
            }
            throw e
        }

        // Converge on the registry's active wallet; with none left, the repository stays cleared.
        registry.state.value.activeId?.let { activeId ->
            if (repository.walletId.value != activeId) activate(activeId)
        }
        result
    }

    /** Forget every wallet. */
    suspend fun clear() {
        exclusive {
            // Cleared before the registry forgets the wallets; if registry.clear throws, the
            // repository stays cleared with nothing restored.
            deactivate()
            registry.clear()
        }
    }

    /**
     * A lookup of one specific wallet's seed phrase.
     *
     * It does not check that [walletId] is still the active wallet, so it is not for
     * anything that signs; on a signing path use [bindActive].
     */
    fun phrase(walletId: String): MnemonicSource = object : MnemonicSource {
        override suspend fun loadMnemonic(): Mnemonic? {
            // The id is fixed when phrase is called; each load reads that wallet whether or not it
            // is still active.
            val id = walletId
            return registry.loadMnemonic(id)
        }
    }

    /** A phrase source bound to the wallet active right now — see [bindActive]. */
    fun activePhrase(): MnemonicSource = bindActive()

    /** Binds to the wallet active at this moment; a later switch does not move the binding. */
    fun bindActive(): WalletBinding = Binding(registry.state.value.activeId)

    /**
     * Runs [block] under [switchLock], non-cancellable so a retarget in flight is never
     * left half done.
     */
    private suspend fun <T> exclusive(block: suspend () -> T): T {
        // The lock is taken while still cancellable, but once held the block runs to the end even
        // if the caller is cancelled. Mutex is not reentrant, so a block must never call another
        // exclusive operation or transact, or it suspends forever.
        switchLock.withLock { return withContext(NonCancellable) { block() } }
    }

    /** Clear the repository and point it, the asset registry and the record logs at [walletId]. */
    private suspend fun activate(walletId: String) {
        // Order matters: clear first so nothing of the previous wallet stays shown, then assets
        // and logs, and only then start the repository on the new wallet.
        repository.clear()
        // Reload the wallet's own enabled-asset set before the repository is pointed at it.
        assets?.load(walletId)
        // Re-point the record logs at this wallet before the repository starts on it.
        sentLog?.selectWallet(walletId)
        replacements?.selectWallet(walletId)
        repository.activate(walletId)
    }

    /** Leave no wallet showing, and point the asset registry and the record logs at none. */
    private suspend fun deactivate() {
        repository.clear()
        assets?.unload()
        sentLog?.selectWallet(null)
        replacements?.selectWallet(null)
    }

    private inner class Binding(override val walletId: String?) : WalletBinding {
        override suspend fun loadMnemonic(): Mnemonic? {
            // A binding made while no wallet was active never yields a phrase.
            val requested = walletId ?: return null
            // Only while the bound wallet is still the registry's active one.
            if (registry.state.value.activeId != requested) return null
            return registry.loadMnemonic(requested)
        }

        /**
         * Holds switchLock for the whole of block, so no switch, add, delete or clear can retarget
         * the repository while it runs. The same non-reentrancy applies: block must not call
         * switchTo, add, delete, clear or load.
         */
        override suspend fun <T> transact(block: suspend () -> T): T = switchLock.withLock {
            // Both the registry and the repository must still be on the bound wallet; either one
            // having moved fails the signing.
            val requested = walletId ?: throw WalletException(WalletError.SigningFailed)
            // Inside the lock: a switch that committed after [walletId] was taken fails here.
            if (registry.state.value.activeId != requested ||
                repository.walletId.value != requested
            ) throw WalletException(WalletError.SigningFailed)
            block()
        }
    }

    /** Every wallet's summary, priced in [fiat], for the wallet list. */
    suspend fun summaries(fiat: FiatCurrency): List<WalletSummary> {
        // The open wallet is priced from what the repository is displaying.
        val live = repository.portfolio.value
        // Null when nothing is shown; then no id matches and every wallet is read from the cache.
        val liveWallet = repository.walletId.value
        // Fetched once and shared, so cached wallets are priced at current prices, not those of
        // their snapshot.
        val prices = repository.priceTable(fiat)
        return registry.state.value.wallets.map { info ->
            if (info.id == liveWallet) {
                // The open wallet uses the repository's own asset set rather than a fresh read of
                // its enabled set.
                val rows = Holdings.build(repository.assets, live, fiat)
                WalletSummary(info, Holdings.totals(rows, fiat), live.hasData)
            } else {
                // A failed read is treated like a missing snapshot.
                val snapshot = walletResult { cache.loadPortfolio(info.id) }.getOrNull()
                // Without balances there is no figure to show.
                if (snapshot == null || snapshot.balances.isEmpty()) {
                    // A null total means no figure at all, which is distinct from a zero balance.
                    WalletSummary(info, null, false)
                } else {
                    // This wallet's own enabled set; [Assets.LEGACY_DEFAULT] when there is
                    // no asset registry or the read failed.
                    val legacy = assets?.let {
                        walletResult { it.enabledAssetsOf(info.id) }.getOrNull()
                    } ?: Assets.LEGACY_DEFAULT
                    // hasData is true here because the snapshot has at least one balance.
                    val state = PortfolioState(
                        balances = snapshot.balances,
                        prices = prices,
                        hasData = true,
                    )
                    val rows = Holdings.build(legacy, state, fiat)
                    WalletSummary(info, Holdings.totals(rows, fiat), true)
                }
            }
        }
    }
}
