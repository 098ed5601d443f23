package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.assets.AssetSelectionStore
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.security.SecureKeys
import com.melrora.wallet.kit.security.SecureStore
import com.melrora.wallet.kit.security.WalletVault
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Owner of the ordered list of imported wallets and the active-wallet id.
 *
 * Every mutation runs under `mutex` and re-reads the current state inside the lock.
 */
class WalletRegistry(
    private val store: SecureStore,
    private val vault: WalletVault = WalletVault(store),
    private val selections: AssetSelectionStore? = null,
    private val clock: Clock = Clock.system,
    /**
     * Read-through cache of the wallets' fingerprints, keyed by wallet id.
     * When it returns `null` we fall back to the vault.
     */
    private val cachedFingerprint: suspend (String) -> WalletFingerprint? = { null },
    /** Where fingerprinting runs, off the caller's dispatcher. */
    private val cpuDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val newId: () -> String = { WalletIds.newId() },
) {
    /**
     * Every mutation holds this lock across its read of mutableState.value and its commit, so
     * concurrent updates cannot overwrite each other.
     */
    private val mutex = Mutex()
    // Starts empty, so wallets is empty and active is null until load publishes.
    private val mutableState = MutableStateFlow(WalletsState())
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The raw stored entries whose kind this build cannot construct, captured
     * when the list is read. [writeList] re-appends the entries it still knows
     * nothing about on every rewrite, so saving never drops them. Empty before
     * the first decoded read.
     */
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
                        ?: WalletsState(loaded = true).also { deleteLegacyEntries() }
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

    // Duplicate-wallet lookups run under the registry mutex.
    /**
     * Mutex is not reentrant; never call this while already holding it.
     */
    suspend fun findDuplicate(fingerprint: WalletFingerprint): WalletInfo? =
        mutex.withLock { findDuplicateLocked(fingerprint) }

    /**
     * Fingerprint is derived before locking, so only the lookup holds the mutex.
     */
    suspend fun findDuplicate(mnemonic: Mnemonic): WalletInfo? =
        findDuplicate(fingerprint(mnemonic))

    /**
     * Insert a wallet under a newly generated id, store its recovery phrase, and optionally make it active.
     * Any failure after the id is generated removes the wallet's stored entries before rethrowing.
     */
    suspend fun add(
        mnemonic: Mnemonic,
        name: String,
        backedUp: Boolean,
        fingerprint: WalletFingerprint?,
        activate: Boolean,
        solanaPath: String?,
        prepare: suspend (String) -> Unit,
    ): AddWalletResult = mutex.withLock {
        val current = mutableState.value
        check(current.loaded) { "wallet list is not loaded" }
        // Cheapest checks first: the limit, then the name, both before the fingerprint is derived.
        if (current.wallets.size >= MAX_WALLETS) return AddWalletResult.LimitReached
        val validName = when (val validated = WalletNames.validate(name)) {
            is WalletNameValidation.Valid -> validated.name
            is WalletNameValidation.Invalid ->
                return AddWalletResult.InvalidName(validated.error)
        }
        // A supplied fingerprint saves the derivation. Checking for a duplicate before `newId` and every storage
        // write means a duplicate never writes anything that then has to be deleted.
        val print = fingerprint ?: withContext(cpuDispatcher) { fingerprintOf(mnemonic) }
        val existing = findDuplicateLocked(print)
        if (existing != null) return AddWalletResult.Duplicate(existing)

        val id = newId()
        // This check sits outside the try because nothing is written yet, so there is nothing to
        // roll back.
        check(WalletIds.isValid(id)) { "invalid wallet id" }
        try {
            // Storage first, list second; the phrase is written and then read back.
            vault.saveMnemonic(id, mnemonic)
            check(vault.loadMnemonic(id) == mnemonic) { "stored recovery phrase does not read back" }
            // Inside the rollback: a throw here reaches the deletes below.
            prepare(id)
            // The wallet is appended at the end: with two wallets it gets order 2.
            val wallet =
                WalletInfo(
                    id = id,
                    name = validName,
                    createdAtMillis = clock.nowMillis(),
                    kind = WalletKind.MNEMONIC,
                    backedUp = backedUp,
                    order = current.wallets.size,
                    solanaPath = solanaPath,
                )
            // When no wallet is active yet, the new one becomes active even with `activate` false,
            // so a first import always leaves an active wallet.
            val next =
                current.copy(
                    wallets = current.wallets + wallet,
                    activeId = if (activate || current.activeId == null) id else current.activeId,
                )
            // The list is persisted before it is published, so observers never see a wallet that
            // is not stored; if this write throws, the state stays unchanged and the rollback
            // runs.
            writeList(next)
            publish(next)
            AddWalletResult.Added(wallet)
        } catch (failure: Throwable) {
            // NonCancellable so that a cancellation arriving mid-rollback cannot skip the cleanup.
            withContext(NonCancellable) { deleteWalletEntries(id) }
            // The original failure is rethrown after cleanup, cancellation included.
            throw failure
        }
    }

    /**
     * Records a wallet's Solana path. No-op if the wallet is unknown or already
     * has a path. Returns true only when the path was newly recorded.
     */
    suspend fun setSolanaPath(walletId: String, path: String): Boolean = mutex.withLock {
        val current = mutableState.value
        val wallet = current.byId(walletId) ?: return@withLock false
        // The first recorded path wins; later calls never overwrite it.
        if (wallet.solanaPath != null) return@withLock false
        val updated = wallet.copy(solanaPath = path)
        val next = current.copy(
            wallets = current.wallets.map { if (it.id == walletId) updated else it }
        )
        // The list is written before the new state is published, so if writeList throws, observers
        // never see the path.
        writeList(next)
        publish(next)
        true
    }

    /** Make a wallet the active one. Returns the wallet, or null if unknown. */
    suspend fun setActive(walletId: String): WalletInfo? = mutex.withLock {
        val current = mutableState.value
        val wallet = current.byId(walletId) ?: return@withLock null
        // Re-selecting the active wallet skips the commit.
        if (current.activeId != walletId) {
            val next = current.copy(activeId = walletId)
            commit(next)
        }
        wallet
    }

    /** Rename a wallet. Validates fully before any write. */
    suspend fun rename(walletId: String, name: String): RenameWalletResult = mutex.withLock {
        val current = mutableState.value
        val wallet = current.byId(walletId) ?: return@withLock RenameWalletResult.NotFound
        val valid = when (val validation = WalletNames.validate(name)) {
            is WalletNameValidation.Invalid ->
                return@withLock RenameWalletResult.InvalidName(validation.error)
            is WalletNameValidation.Valid -> validation.name
        }
        val renamed = wallet.copy(name = valid)
        // Stores the validated name, not the raw input, and skips the commit when nothing changed.
        if (renamed != wallet) {
            val next = current.copy(
                wallets = current.wallets.map { if (it.id == walletId) renamed else it }
            )
            commit(next)
        }
        RenameWalletResult.Renamed(renamed)
    }

    /** Move [walletId] to [toIndex] in the stored order. Returns false if not found. */
    public suspend fun move(walletId: String, toIndex: Int): Boolean = mutex.withLock {
        val current = mutableState.value
        val from = current.wallets.indexOfFirst { it.id == walletId }
        if (from < 0) return@withLock false
        // The target index is clamped against the list without the moved wallet.
        val reordered = current.wallets.toMutableList().apply {
            val wallet = removeAt(from)
            // With three wallets, toIndex 10 becomes 2, which appends. A negative index moves the
            // wallet to the front.
            add(toIndex.coerceIn(0, size), wallet)
        }
        commitOrder(current, reordered)
        true
    }

    /** Set a full custom order. [orderedIds] must be a permutation of the current ids. */
    public suspend fun reorder(orderedIds: List<String>): Boolean = mutex.withLock {
        val current = mutableState.value
        if (orderedIds.size != current.wallets.size) return@withLock false
        val ours = current.wallets.map { it.id }.toSet()
        // Together with the size check, this rejects duplicates. For example, [a, a, b] against
        // wallets a, b, c has the right size but a smaller set.
        if (ours != orderedIds.toSet()) return@withLock false
        val reordered = orderedIds.map { id -> current.wallets.first { it.id == id } }
        commitOrder(current, reordered)
        true
    }

    /** Set the backed-up flag of [walletId]. Returns false if not found. */
    public suspend fun setBackedUp(walletId: String, backedUp: Boolean = true): Boolean = mutex.withLock {
        val current = mutableState.value
        val target = current.byId(walletId) ?: return@withLock false
        // An unchanged flag skips the commit but still returns true.
        if (target.backedUp != backedUp) {
            val updated = current.wallets.map {
                if (it.id == walletId) it.copy(backedUp = backedUp) else it
            }
            commit(current.copy(wallets = updated))
        }
        true
    }

    suspend fun delete(walletId: String): DeleteWalletResult {
        mutex.withLock {
            val current = mutableState.value
            val removed = current.byId(walletId) ?: return DeleteWalletResult.NotFound
            val remainingRaw = current.wallets.filterNot { it.id == walletId }
            // Indices are renumbered contiguously: deleting index 1 of three leaves indices 0 and
            // 1.
            val remaining = remainingRaw.mapIndexed { index, wallet -> wallet.copy(order = index) }
            val nextActive = when {
                // Keep the active wallet unless it is being deleted or unset; otherwise pick the
                // first remaining wallet, or null if none remain.
                current.activeId != walletId && current.activeId != null -> current.activeId
                else -> remaining.firstOrNull()?.id
            }
            val next = current.copy(wallets = remaining, activeId = nextActive)
            // State is committed before stored entries are deleted.
            commit(next)
            // Stored entries are removed even if the caller is cancelled after the state commit.
            withContext(NonCancellable) {
                deleteWalletEntries(walletId)
            }
            return DeleteWalletResult.Deleted(removed = removed, active = next.active)
        }
    }

    suspend fun loadMnemonic(walletId: String): Mnemonic? {
        // Unknown ids return null without touching the vault; this check skips the mutex.
        if (mutableState.value.byId(walletId) == null) return null
        return vault.loadMnemonic(walletId)
    }

    suspend fun clear(): Unit = mutex.withLock {
        // Ids are captured before the index is deleted and the state replaced, so each wallet's
        // own entries can still be deleted afterwards.
        val current = mutableState.value.wallets.map { it.id }
        attempt { store.delete("wallets") }
        (current + foreignEntries.map { it.id }).forEach { deleteWalletEntries(it) }
        // Emptied so a later clear doesn't revisit these ids.
        foreignEntries = emptyList()
        selections?.let { s -> attempt { s.clear() } }
        // State stays initialized but holds no wallets.
        publish(WalletsState(loaded = true))
    }

    /**
     * Looks for an already-imported wallet whose fingerprint matches [fingerprint]. Uses
     * the read-through cache, falling back to the vault when it has no entry.
     */
    private suspend fun findDuplicateLocked(fingerprint: WalletFingerprint): WalletInfo? {
        // Returns the first wallet, in state order, whose fingerprint matches. A wallet with
        // neither a cached fingerprint nor a stored mnemonic is skipped.
        mutableState.value.wallets.forEach { wallet ->
            val existing = cachedFingerprint.invoke(wallet.id)
                ?: vault.loadMnemonic(wallet.id)?.let { mnemonic ->
                    withContext(cpuDispatcher) { fingerprintOf(mnemonic) }
                }
                ?: return@forEach
            if (existing.matches(fingerprint)) return wallet
        }
        return null
    }

    /**
     * Commits [ordered], renumbered sequentially from zero, as the new wallet
     * list. An order that produces no change skips the write entirely.
     */
    private suspend fun commitOrder(current: WalletsState, ordered: List<WalletInfo>) {
        val renumbered = ordered.mapIndexed { index, wallet -> wallet.copy(order = index) }
        // This compares the whole list, including each order. Moving a wallet to its current
        // position yields the same list, so nothing is written.
        if (renumbered == current.wallets) return

        commit(current.copy(wallets = renumbered))
    }

    /** Persists [next], then publishes it as the observable state. */
    private suspend fun commit(next: WalletsState) {
        // The write runs first: if it throws, the observable state is never updated and stays
        // matched to what is stored.
        writeList(next)
        publish(next)
    }

    /** Publishes [next] as the new observable state. */
    private fun publish(next: WalletsState) {
        // Forces loaded to true whatever next carries.
        mutableState.value = next.copy(loaded = true)
    }

    /**
     * The saved wallet list, or `null` when nothing is stored.
     *
     * Undecodable bytes fall back to [rebuildFromPhrases] with [defaults]; with
     * nothing to recover the load fails rather than silently erasing.
     *
     * @throws WalletListCorruptException when the stored wallet list cannot be decoded
     */
    private suspend fun readList(defaults: WalletNameDefaults): WalletsState? {
        val bytes = store.read("wallets") ?: return null
        val decoded = runCatching {
            json.decodeFromString(StoredWallets.serializer(), String(bytes, Charsets.UTF_8))
        }
        // Wipes the read buffer whether decoding succeeded or failed. runCatching keeps a decode
        // error from skipping this line before the fallback or the throw.
        bytes.fill(0)
        return decoded.getOrNull()?.let { normalize(it) }
            ?: rebuildFromPhrases(defaults)
            ?: throw WalletListCorruptException(decoded.exceptionOrNull())
    }

    /**
     * Builds the observable state from a decoded [stored] list: invalid ids,
     * duplicates, and unknown kinds are left out; names are validated or
     * truncated; entries are ordered by their stored order and renumbered
     * sequentially; and the active id is kept when it still resolves, otherwise
     * falling through to the first wallet.
     *
     * The raw unknown-kind entries are captured into [foreignEntries] and
     * carried on every persist.
     */
    private fun normalize(stored: StoredWallets): WalletsState {
        // Invalid ids are dropped before deduplication, so distinctBy keeps the first valid entry
        // for each id.
        val valid = stored.wallets.filter { WalletIds.isValid(it.id) }
            .distinctBy { it.id }

        // Capture the unknown-kind entries before they are dropped from the list
        // the UI sees: they must survive every later persist.
        foreignEntries = valid.filter { WalletKind.fromStored(it.kind) == null }

        val wallets = valid
            .mapNotNull { stored ->
                val kind = WalletKind.fromStored(stored.kind) ?: return@mapNotNull null
                WalletInfo(
                    id = stored.id,
                    name = (WalletNames.validate(stored.name) as? WalletNameValidation.Valid)?.name
                        ?: stored.name.take(WalletNames.MAX_LENGTH),
                    createdAtMillis = stored.createdAtMillis,
                    kind = kind,
                    backedUp = stored.backedUp,
                    order = stored.order,
                    solanaPath = stored.solanaPath,
                )
            }
            .sortedBy { it.order }
            .mapIndexed { index, wallet -> wallet.copy(order = index) }
        // With no known wallets, the active id is null.
        val activeId = stored.activeId.takeIf { id -> wallets.any { it.id == id } }
            ?: wallets.firstOrNull()?.id
        return WalletsState(wallets, activeId, loaded = true)
    }

    /**
     * Persists [state] to secure storage.
     *
     * The unknown-kind entries captured by [normalize] are re-appended after the
     * known wallets on every write, so saving a known wallet never drops an
     * entry of a kind this build cannot construct.
     */
    private suspend fun writeList(state: WalletsState) {
        val known = state.wallets.map { wallet ->
            StoredWallet(
                id = wallet.id,
                name = wallet.name,
                createdAtMillis = wallet.createdAtMillis,
                kind = wallet.kind.storedName,
                backedUp = wallet.backedUp,
                order = wallet.order,
                solanaPath = wallet.solanaPath,
            )
        }
        // Re-append the unknown-kind entries after the known wallets, at their
        // sequential order positions, skipping ids already present.
        val preserved = foreignEntries
            .filterNot { retained -> known.any { it.id == retained.id } }
            .mapIndexed { index, retained -> retained.copy(order = known.size + index) }
        val stored = StoredWallets(activeId = state.activeId, wallets = known + preserved)
        val bytes = json.encodeToString(StoredWallets.serializer(), stored).toByteArray(Charsets.UTF_8)
        try {
            // The finally wipes the encoded plaintext even when the write throws.
            store.write("wallets", bytes)
        } finally {
            bytes.fill(0)
        }
    }

    // Migrates a single legacy wallet into the registry, copying its stored entries and
    // asset selection and rolling back the new entries on failure.
    private suspend fun migrateSingleWallet(name: String): WalletsState {
        val id = newId()
        // Checked before the try, so a bad id fails before anything is written and there is
        // nothing to roll back.
        check(WalletIds.isValid(id)) { "invalid wallet id" }
        try {
            // Copy the legacy mnemonic entry first; it is required.
            copyLegacyEntry("mnemonic", id, required = true)
            // Copy the optional per-wallet entries.
            for (base in SecureKeys.PER_WALLET - "mnemonic") {
                copyLegacyEntry(base, id, required = false)
            }
            // With no asset store, or no legacy selection, asset migration is skipped and the
            // wallet still migrates.
            selections?.let { store ->
                store.readLegacy()?.let { legacy ->
                    store.write(id, legacy)
                    // A selection that does not read back equal throws here, which triggers the
                    // rollback below.
                    check(store.read(id) == legacy) { "migrated asset selection does not read back" }
                }
            }
            // Sanitize the caller-supplied name.
            val validName = (WalletNames.validate(name) as? WalletNameValidation.Valid)?.name
                ?: name.take(WalletNames.MAX_LENGTH)
            val wallet = WalletInfo(
                id = id,
                name = validName,
                createdAtMillis = clock.nowMillis(),
                kind = WalletKind.MNEMONIC,
                backedUp = true,
                0,
            )
            val newState = WalletsState(wallets = listOf(wallet), activeId = wallet.id, loaded = true)
            // Write registry state -> delete legacy entries on success.
            writeList(newState)
            // Legacy entries are deleted only after writeList succeeds, so a failure there leaves
            // them in place.
            deleteLegacyEntries()
            return newState
        } catch (t: Throwable) {
            // Roll back partial new-key copies (legacy entries are untouched for recovery).
            // NonCancellable so cancellation cannot abort the cleanup delete.
            withContext(NonCancellable) { deleteWalletEntries(id) }
            // The original failure is rethrown after cleanup.
            throw t
        }
    }

    /**
     * Copies the legacy entry at [base] into the per-wallet slot for [walletId] and reads it
     * back, **without** deleting the original. Does nothing when there is no legacy entry.
     *
     * A failure is rethrown when [required] is set; otherwise the target slot is cleared on a
     * best-effort basis and the failure is swallowed.
     */
    private suspend fun copyLegacyEntry(base: String, walletId: String, required: Boolean) {
        // The target key is computed outside the try so the catch can delete a partial copy.
        val keyV2Target = SecureKeys.forWallet(base, walletId)
        try {
            val legacy = store.read(base) ?: return
            try {
                store.write(keyV2Target, legacy)
                // Read the copy back so a target that fails to hold the value is reported here.
                val back = store.read(keyV2Target)
                try {
                    if (back == null || !back.contentEquals(legacy)) {
                        // This lands in the catch below, so a mismatch is rethrown when required
                        // and the target is cleared otherwise.
                        throw IllegalStateException("migrated entry does not read back")
                    }
                } finally {
                    back?.let { it.fill(0) }
                }
            } finally {
                // Both buffers are zeroed on every path, including a failed write.
                legacy.fill(0)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, which would otherwise swallow it
            // and skip the target cleanup rule.
            throw e
        } catch (e: Exception) {
            if (required) {
                throw e
            }
            // Not required: clear any partial copy at the target and carry on.
            attempt { store.delete(keyV2Target) }
        }
    }

    /**
     * Deletes the legacy per-wallet entries and the legacy asset selection, tolerating every failure.
     */
    private suspend fun deleteLegacyEntries() {
        for (base in SecureKeys.PER_WALLET) {
            attempt { store.delete(base) }
        }
        // Without a selection store, only the keys are deleted.
        selections?.let { sel -> attempt { deleteLegacyAssetSelection(sel) } }
    }

    /**
     * Rebuilds the wallet list from the stored mnemonic keys: one wallet per
     * phrase, ordered by wallet id, the first one selected. Returns null when
     * no phrase is stored. The rebuilt list is written; the keys themselves
     * are left untouched.
     */
    private suspend fun rebuildFromPhrases(defaults: WalletNameDefaults): WalletsState? {
        // A null key listing counts as no phrases, so this returns null.
        val keys = attempt { store.keys() }.orEmpty()
        val mnemonicIds = keys
            .mapNotNull(SecureKeys::parseWalletKey)
            .filter { it.first == "mnemonic" }
            .mapNotNull { WalletIds.fromCompact(it.second) }
            .sorted()
        if (mnemonicIds.isEmpty()) return null
        val now = clock.nowMillis()
        val wallets = mnemonicIds.mapIndexed { index, id ->
            // Default name for the first wallet, numbered by position for the rest.
            val name = if (index == 0) defaults.first else defaults.numbered(index + 1)
            WalletInfo(id, name, now, WalletKind.MNEMONIC, backedUp = false, order = index)
        }
        val state = WalletsState(wallets, wallets.first().id, loaded = true)
        writeList(state)
        return state
    }

    /**
     * Deletes stored wallet keys and asset selections that belong to none of
     * the given wallets nor to the foreign entries.
     */
    private suspend fun sweep(wallets: List<WalletInfo>) {
        // Ids are compared in compact form because that is the form parsed out of stored keys.
        // Foreign entries count as known, so their keys survive.
        val known = (wallets.map { it.id } + foreignEntries.map { it.id })
            .map { WalletIds.compact(it) }
            .toSet()
        // A null result from listing keys counts as no keys, so nothing is deleted.
        attempt { store.keys() }.orEmpty().forEach { key ->
            val (_, hex) = SecureKeys.parseWalletKey(key) ?: return@forEach
            if (hex !in known) attempt { store.delete(key) }
        }
        selections?.let { s ->
            attempt { walletIdsOf(s) }.orEmpty().forEach { id ->
                if (WalletIds.compact(id) !in known) attempt { deleteSweptWallet(s, id) }
            }
        }
    }

    /** Best-effort delete across every per-wallet secret of [walletId]. */
    private suspend fun deleteWalletEntries(walletId: String) {
        // Each key gets its own attempt, so one failed delete does not stop the rest.
        for (base in SecureKeys.PER_WALLET) attempt { store.delete(SecureKeys.forWallet(base, walletId)) }
        selections?.let { s -> attempt { deleteWalletEntries(s, walletId) } }
    }

    /** Runs [block], ignoring ordinary failures but re-throwing cancellation. */
    private suspend fun <T> attempt(block: suspend () -> T): T? {
        return try {
            block()
        } catch (cancelled: CancellationException) {
            // CancellationException is itself an Exception, so it must be caught first and
            // rethrown, or coroutine cancellation would be swallowed.
            throw cancelled
        } catch (e: Exception) {
            null
        }
    }

    @Serializable
    private data class StoredWallet(
        val id: String,
        val name: String,
        val createdAtMillis: Long,
        val kind: String = WalletKind.MNEMONIC.storedName,
        val backedUp: Boolean = true,
        val order: Int = 0,
        val solanaPath: String? = null,
    )

    /**
     * Stored data missing a field decodes to version 1, no active wallet, no wallets.
     */
    // Persisted form of the registry: format version, id of the active wallet and the stored wallets.
    @Serializable
    private data class StoredWallets(
        val version: Int = 1,
        val activeId: String? = null,
        val wallets: List<StoredWallet> = emptyList(),
    )

    companion object {
        const val MAX_WALLETS = 20
    }
}
