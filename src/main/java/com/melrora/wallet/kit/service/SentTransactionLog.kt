package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.security.SecureKeys
import com.melrora.wallet.kit.security.SecureStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.math.BigInteger

/**
 * A small per-wallet history of the transactions this device sent (EVM, XRP, Solana and TON).
 *
 * Persisted as one blob per selected wallet in [SecureStore]; the in-memory copy is dropped when
 * the selected wallet changes, and the blob is deleted by [clear].
 */
public class SentTransactionLog(
    private val store: SecureStore,
    private val clock: Clock = Clock.system,
) {
    private val mutex = Mutex()

    // Cached rows of the selected wallet; null until loaded from the store.
    private var entries: List<SentTransaction>? = null
    /**
     * Volatile because selectedWalletId reads this without the mutex.
     */
    @Volatile private var walletId: String? = null

    /** The wallet this log is scoped to, or null when no wallet is selected. */
    public val selectedWalletId: String?
        get() = walletId

    /** Scope the log to a newly selected wallet. */
    public suspend fun selectWallet(walletId: String?): Unit = mutex.withLock {
        // Reselecting the same wallet keeps its cached rows.
        if (this.walletId != walletId) {
            this.walletId = walletId
            entries = null
        }
    }

    public suspend fun all(): List<SentTransaction> = mutex.withLock { loadLocked() }

    public suspend fun forAsset(assetId: String): List<SentTransaction> =
        all().filter { it.assetId == assetId }

    /**
     * Record a signed transaction in the active wallet's log, replacing any row with the same hash.
     * Does nothing for unlogged chain families, when no wallet is selected or when the stored rows
     * cannot be read.
     */
    public suspend fun record(signed: SignedTransaction) {
        val summary = signed.prepared.summary
        if (summary.network.family !in LOGGED_FAMILIES) return

        val xrpPayload = signed.payload as? SignedPayload.Xrp
        val solanaPayload = signed.payload as? SignedPayload.Solana
        val tonPayload = signed.payload as? SignedPayload.Ton
        val row = SentTransaction(
            networkId = summary.network.id,
            assetId = summary.asset.id,
            hash = signed.hash,
            from = summary.from,
            to = summary.to,
            amount = summary.amount.toString(),
            fee = summary.fee.toString(),
            createdAtMillis = clock.nowMillis(),
            destinationTag = summary.destinationTag,
            minLedger = xrpPayload?.minLedger,
            lastLedgerSequence = xrpPayload?.signed?.payment?.lastLedgerSequence,
            lastValidBlockHeight = solanaPayload?.lastValidBlockHeight,
            seqno = tonPayload?.signed?.seqno,
            validUntil = tonPayload?.signed?.validUntil,
            jettonMaster = tonPayload?.jettonMaster,
            comment = summary.comment,
        )
        mutex.withLock {
            // The check runs under the lock, so the wallet cannot change before save.
            if (walletId == null) return
            // Hashes match case-insensitively, so recording the same hash again replaces the old
            // row, and the new row goes last.
            val current = loadLocked().filterNot { it.hash.equals(row.hash, ignoreCase = true) }
            // A failed read leaves the cache unset; writing now would replace the stored rows.
            if (entries == null) return
            save(prune(current + row))
        }
    }

    /** Write a settled outcome back onto the row for [hash]. */
    public suspend fun settle(
        hash: String,
        status: TxStatus,
        fee: BigInteger?,
        failureReason: TxFailureReason? = null,
        indexedHash: String? = null,
    ) {
        mutex.withLock {
            val current = loadLocked()
            val updated = current.map { row ->
                if (row.hash.equals(hash, ignoreCase = true)) {
                    // failureReason is overwritten, so omitting it clears an earlier reason. fee
                    // and indexedHash keep their old values when null.
                    row.copy(
                        status = status.name,
                        fee = fee?.toString() ?: row.fee,
                        settledAtMillis = clock.nowMillis(),
                        failureReason = failureReason?.name,
                        indexedHash = indexedHash ?: row.indexedHash,
                    )
                } else {
                    row
                }
            }
            // Unmatched hashes or identical rows cause no write.
            if (updated != current) save(updated)
        }
    }

    public suspend fun clear() {
        mutex.withLock {
            val selectedWallet = walletId
            entries = null
            // clear also deselects the wallet, so record does nothing until selectWallet is
            // called.
            walletId = null
            if (selectedWallet != null) {
                store.delete(SecureKeys.forWallet("sent_transactions", selectedWallet))
            }
        }
    }

    /**
     * Callers must hold the mutex. Rows are cached after the first successful read, even an empty
     * result.
     */
    private suspend fun loadLocked(): List<SentTransaction> {
        entries?.let { return it }
        val walletId = walletId ?: return emptyList()
        // A failed read loads as an empty list and is not cached. An undecodable blob loads as an
        // empty list, and the next save overwrites it.
        val bytes = runCatching { store.read(SecureKeys.forWallet("sent_transactions", walletId)) }
            .getOrElse { return emptyList() }
        val loaded = runCatching {
            bytes?.let { json.decodeFromString(Stored.serializer(), it.toString(Charsets.UTF_8)).entries }
        }.getOrNull().orEmpty()
        // The raw bytes are zeroed once decoded so the plaintext does not linger in this array.
        bytes?.fill(0)
        entries = loaded
        return loaded
    }

    /**
     * Keeps the newest MAX_ENTRIES rows per network, by createdAtMillis. With 201 rows on one
     * network, the oldest is dropped. The result is grouped by network, in order of first
     * appearance.
     */
    private fun prune(list: List<SentTransaction>): List<SentTransaction> =
        list.groupBy { it.networkId }
            .values.flatMap { perNetwork -> perNetwork.sortedBy { it.createdAtMillis }.takeLast(MAX_ENTRIES) }

    private suspend fun save(list: List<SentTransaction>) {
        // Without a selected wallet, neither the cache nor the store changes.
        val walletId = walletId ?: return
        entries = list
        val bytes = json.encodeToString(Stored.serializer(), Stored(entries = list)).toByteArray(Charsets.UTF_8)
        // A failed write is ignored; the in-memory rows stay current.
        runCatching {
            store.write(SecureKeys.forWallet("sent_transactions", walletId), bytes)
        }
        bytes.fill(0)
    }

    @Serializable
    private data class Stored(
        val version: Int = 1,
        val entries: List<SentTransaction> = emptyList(),
    )

    public companion object {
        /** Newest transactions retained per network. */
        public const val MAX_ENTRIES: Int = 200

        private val LOGGED_FAMILIES: Set<ChainFamily> = setOf(
            ChainFamily.EVM,
            ChainFamily.XRP,
            ChainFamily.SOLANA,
            ChainFamily.TON,
        )

        /**
         * Unknown keys in a stored blob are skipped instead of failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }
}
