/*
 * Keeps a per-wallet log of transaction replacements, stored as JSON in a secure store under a
 * wallet-scoped key and published through a StateFlow. The log is read lazily, under a mutex, on
 * the first access after a wallet is selected. Choosing a different wallet clears the cache, so
 * the next access reads that wallet's key. Recording an entry removes any entry with the same
 * replacement hash, prunes the log by age and count, writes the whole log back and then publishes
 * it. Annotation reads the published list without locking and keeps only entries for the asset's
 * network.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.security.SecureKeys
import com.melrora.wallet.kit.security.SecureStore
import java.math.BigInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class TxReplacementLog(
    private val store: SecureStore,
    private val clock: Clock = Clock.system,
    private val assetResolver: (String) -> Asset? = Assets::byId,
) {
    /**
     * Serializes load, selectWallet, record and clear so the walletId and loaded flags and the
     * store writes never interleave.
     */
    private val mutex = Mutex()
    private val state = MutableStateFlow<List<TxReplacementEntry>>(emptyList())
    val entries: StateFlow<List<TxReplacementEntry>> = state.asStateFlow()
    val selectedWalletId: String?
        get() = walletId
    /**
     * When true, state.value already holds the stored log for the current walletId. selectWallet
     * and clear reset it.
     */
    private var loaded = false
    @Volatile
    private var walletId: String? = null

    suspend fun load(): List<TxReplacementEntry> = mutex.withLock {
        loadLocked()
    }

    suspend fun selectWallet(walletId: String?) = mutex.withLock {
        // Selecting the same wallet again keeps the cached list and skips a reload.
        if (this.walletId == walletId) return@withLock
        this.walletId = walletId
        loaded = false
        state.value = emptyList()
    }

    /**
     * The entry is built before taking the lock. Returns null and persists nothing when entryFor
     * returns null or no wallet is selected.
     */
    suspend fun record(signed: SignedTransaction, accepted: Boolean = true): TxReplacementEntry? {
        val createdAt = clock.nowMillis()
        val entry = TxReplacements.entryFor(signed, createdAt, accepted) ?: return null
        return mutex.withLock {
            if (walletId == null) return@withLock null
            // An existing entry whose replacement hash matches, ignoring case, is dropped, so
            // recording the same replacement again overwrites it instead of adding a duplicate.
            val updated = loadLocked()
                .filterNot { it.replacementHash.equals(entry.replacementHash, ignoreCase = true) }
                .plus(entry)
            val pruned = prune(updated)
            save(pruned)
            entry
        }
    }

    /**
     * Reads state.value without the lock, so before load it sees an empty list.
     */
    fun annotate(asset: Asset, records: List<TxRecord>, others: List<TxRecord> = emptyList()): List<TxRecord> =
        TxReplacements.annotate(asset, records, state.value.filter { it.networkId == asset.network.id }, others)

    /**
     * Deletes only the selected wallet's key and deselects it. After this, record returns null
     * until selectWallet is called again.
     */
    suspend fun clear(): Unit = mutex.withLock {
        val selected = walletId
        state.value = emptyList()
        loaded = false
        walletId = null
        selected?.let { store.delete(SecureKeys.forWallet("tx_replacements", it)) }
    }

    private suspend fun loadLocked(): List<TxReplacementEntry> {
        if (loaded) return state.value
        val selected = walletId ?: return emptyList()
        val bytes = store.read(SecureKeys.forWallet("tx_replacements", selected))
        // A missing key or undecodable JSON gives an empty log instead of an error, and loaded is
        // still set. Rows that fail to parse are skipped one by one.
        try {
            val stored = bytes?.let { source ->
                runCatching {
                    json.decodeFromString(StoredLog.serializer(), source.toString(Charsets.UTF_8))
                }.getOrNull()
            }
            val entries = stored
                ?.entries
                ?.mapNotNull { it.toEntry(assetResolver) }
                .orEmpty()
            state.value = prune(entries)
            loaded = true
            return state.value
        } finally {
            // Wipe the plaintext copy read from the secure store.
            bytes?.fill(0)
        }
    }

    /**
     * Drops entries older than MAX_AGE_MILLIS, orders the rest oldest first and keeps the newest
     * MAX_ENTRIES. For example, 150 entries from the last week are cut to the 100 most recent.
     */
    private fun prune(entries: List<TxReplacementEntry>): List<TxReplacementEntry> {
        val minCreatedAt = clock.nowMillis() - MAX_AGE_MILLIS
        return entries
            .filter { it.createdAtMillis >= minCreatedAt }
            .sortedBy { it.createdAtMillis }
            .takeLast(MAX_ENTRIES)
    }

    private suspend fun save(entries: List<TxReplacementEntry>) {
        val selected = walletId ?: return
        val encoded = json.encodeToString(
            StoredLog.serializer(),
            StoredLog(entries = entries.map(StoredEntry::of)),
        ).toByteArray(Charsets.UTF_8)
        try {
            store.write(SecureKeys.forWallet("tx_replacements", selected), encoded)
        } finally {
            encoded.fill(0)
        }
        // The list is published only after store.write returns. If the write throws, the in-memory
        // list stays unchanged.
        state.value = entries
    }

    @Serializable
    private data class StoredLog(
        val version: Int = 1,
        val entries: List<StoredEntry> = emptyList(),
    )

    @Serializable
    private data class StoredEntry(
        val networkId: String,
        val originalHash: String,
        val replacementHash: String,
        val kind: String,
        val originalAssetId: String,
        val replacementAssetId: String,
        val createdAtMillis: Long,
        val direction: String,
        val amount: String,
        val fee: String? = null,
        val feeAssetId: String,
        val counterparty: String? = null,
        val explorerUrl: String,
        val logIndex: Int? = null,
        val accepted: Boolean = true,
    ) {
        /**
         * The non-local return null leaves toEntry when an asset id no longer resolves. Bad enum
         * names or number strings become null through runCatching. The rebuilt record is always
         * PENDING with timestamp 0 and no confirmations, because those values are not stored.
         */
        fun toEntry(resolve: (String) -> Asset?): TxReplacementEntry? = runCatching {
            TxReplacementEntry(
                networkId = networkId,
                originalHash = originalHash,
                replacementHash = replacementHash,
                kind = ReplacementKind.valueOf(kind),
                originalAssetId = originalAssetId,
                replacementAssetId = replacementAssetId,
                createdAtMillis = createdAtMillis,
                original = TxRecord(
                    asset = resolve(originalAssetId) ?: return null,
                    hash = originalHash,
                    direction = TxDirection.valueOf(direction),
                    amount = BigInteger(amount),
                    fee = fee?.let(::BigInteger),
                    feeAsset = resolve(feeAssetId) ?: return null,
                    counterparty = counterparty,
                    status = TxStatus.PENDING,
                    timestampMillis = 0,
                    confirmations = null,
                    explorerUrl = explorerUrl,
                    logIndex = logIndex,
                ),
                accepted = accepted,
            )
        }.getOrNull()

        companion object {
            // Writes only the fields that toEntry reads back. Status, timestamp and confirmations
            // are dropped.
            fun of(entry: TxReplacementEntry): StoredEntry = StoredEntry(
                networkId = entry.networkId,
                originalHash = entry.originalHash,
                replacementHash = entry.replacementHash,
                kind = entry.kind.name,
                originalAssetId = entry.originalAssetId,
                replacementAssetId = entry.replacementAssetId,
                createdAtMillis = entry.createdAtMillis,
                direction = entry.original.direction.name,
                amount = entry.original.amount.toString(),
                fee = entry.original.fee?.toString(),
                feeAssetId = entry.original.feeAsset.id,
                counterparty = entry.original.counterparty,
                explorerUrl = entry.original.explorerUrl,
                logIndex = entry.original.logIndex,
                accepted = entry.accepted,
            )
        }
    }

    companion object {
        const val MAX_ENTRIES = 100
        /**
         * 30 days, which is 2,592,000,000 ms.
         */
        const val MAX_AGE_MILLIS = 30L * 24L * 60L * 60L * 1_000L
        /**
         * Keys not declared in StoredLog or StoredEntry are ignored during decoding instead of
         * failing the load.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }
}
