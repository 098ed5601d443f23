/*
 * Persists each wallet's public accounts, portfolio balances and per-asset transaction history as
 * JSON in a SecureStore, under keys scoped by wallet id. Each load and save pair maps domain types
 * to private serializable mirror classes that hold big integers as decimal strings, enums as
 * names, assets as ids and public keys as hex, then goes through the shared read and write
 * helpers. Loads turn store failures, parse errors and unresolvable entries into null or empty
 * results instead of throwing, and store failures during a write are discarded. Both helpers zero
 * the UTF-8 byte buffer once they are done with it.
 */
package com.melrora.wallet.data

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.DerivationPath
import com.melrora.wallet.kit.encoding.hexToBytes
import com.melrora.wallet.kit.encoding.toHex
import com.melrora.wallet.kit.security.SecureKeys
import com.melrora.wallet.kit.security.SecureStore
import com.melrora.wallet.kit.service.TxDirection
import com.melrora.wallet.kit.service.TxFailureReason
import com.melrora.wallet.kit.service.TxKind
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.TxStatus
import com.melrora.wallet.kit.wallets.WalletFingerprint
import java.math.BigInteger
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Cache of each wallet's public state — its derived accounts, the last-fetched portfolio, and
 * recent activity — kept in the secure store under wallet-scoped keys.
 */
internal class WalletCache(
    private val store: SecureStore,
    private val resolveAsset: (String) -> Asset? = Assets::byId,
) {
    /**
     * Unknown JSON fields are ignored, and fields with defaults (path, alternates, the optional
     * transaction fields) may be absent and decode to those defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Stored form of one Account; publicKeyHex is turned back into bytes with hexToBytes on load.
     */
    @Serializable
    private data class CachedAccount(
        val networkId: String,
        val address: String,
        val publicKeyHex: String,
        /** Derivation path string; null = the network's default path. */
        val path: String? = null,
    )

    /**
     * Because alternates defaults to empty, a stored value without it still decodes, but
     * loadAccounts then rejects it if any network declares alternate paths.
     */
    @Serializable
    private data class CachedAccounts(
        val accounts: List<CachedAccount>,
        val alternates: List<CachedAccount> = emptyList(),
    )

    /**
     * Balance values are BigInteger decimal strings, parsed back in loadPortfolio.
     */
    @Serializable
    private data class CachedPortfolio(
        val balances: Map<String, String>,
        val balancesUpdatedAtMillis: Long,
    )

    /**
     * Stored form of a TxRecord: amounts as decimal strings, enums as their names, and the asset
     * and fee asset as ids resolved on load.
     */
    @Serializable
    private data class CachedTx(
        val assetId: String,
        val hash: String,
        val direction: String,
        val amount: String,
        val fee: String? = null,
        val feeAssetId: String,
        val counterparty: String? = null,
        val timestampMillis: Long? = null,
        val status: String,
        val confirmations: Long? = null,
        val explorerUrl: String,
        val logIndex: Int? = null,
        val failureReason: String? = null,
        val kind: String? = null,
        val returned: Boolean = false,
        val broadcastAtMillis: Long? = null,
    ) {
        /**
         * Throws when an asset id does not resolve, when direction or status names no known entry,
         * or when amount or fee is not a number; loadHistory catches this per asset. An unknown
         * failureReason becomes null, and an unknown or absent kind becomes TRANSFER.
         */
        fun toRecord(resolve: (String) -> Asset?): TxRecord = TxRecord(
            asset = requireNotNull(resolve(assetId)),
            hash = hash,
            direction = TxDirection.valueOf(direction),
            amount = BigInteger(amount),
            fee = fee?.let(::BigInteger),
            feeAsset = requireNotNull(resolve(feeAssetId)),
            counterparty = counterparty,
            timestampMillis = timestampMillis,
            status = TxStatus.valueOf(status),
            confirmations = confirmations,
            explorerUrl = explorerUrl,
            logIndex = logIndex,
            failureReason = failureReason?.let { name -> TxFailureReason.entries.firstOrNull { it.name == name } },
            kind = kind?.let { name -> TxKind.entries.firstOrNull { it.name == name } ?: TxKind.TRANSFER } ?: TxKind.TRANSFER,
            returned = returned,
            broadcastAtMillis = broadcastAtMillis,
        )

        companion object {
            // kind is written only when it is not TRANSFER, so transfer records leave the field
            // out and toRecord restores TRANSFER.
            fun of(record: TxRecord) = CachedTx(
                assetId = record.asset.id,
                hash = record.hash,
                direction = record.direction.name,
                amount = record.amount.toString(),
                fee = record.fee?.toString(),
                feeAssetId = record.feeAsset.id,
                counterparty = record.counterparty,
                timestampMillis = record.timestampMillis,
                status = record.status.name,
                confirmations = record.confirmations,
                explorerUrl = record.explorerUrl,
                logIndex = record.logIndex,
                failureReason = record.failureReason?.name,
                kind = record.kind.takeIf { it != TxKind.TRANSFER }?.name,
                returned = record.returned,
                broadcastAtMillis = record.broadcastAtMillis,
            )
        }
    }

    @Serializable
    private data class CachedHistory(
        val records: List<CachedTx>,
        val loadedAtMillis: Long,
    )

    /**
     * One history per key, all stored together under the wallet's single history key.
     */
    @Serializable
    private data class CachedHistories(
        val byAsset: Map<String, CachedHistory>,
    )

    /**
     * Returns null when nothing is stored, the value cannot be read or decoded, or the decoded
     * accounts are incomplete.
     */
    suspend fun loadAccounts(walletId: String): WalletAccounts? {
        val cached = read(key(KEY_ACCOUNTS, walletId), CachedAccounts.serializer()) ?: return null
        fun CachedAccount.toAccount(): Account? {
            // An entry for a network id that Networks does not know is dropped.
            val network = Networks.byId(networkId) ?: return null
            // A path that fails to parse drops the entry; a null path means the network default.
            val path = path?.let { runCatching { DerivationPath.parse(it) }.getOrNull() ?: return null }
                ?: network.derivationPath
            return Account(
                network = network,
                address = address,
                publicKey = hexToBytes(publicKeyHex),
                derivationPath = path,
            )
        }
        /**
         * Entries dropped here can still make the result null through the completeness check
         * below.
         */
        val accounts = cached.accounts.mapNotNull { it.toAccount() }
        val alternates = cached.alternates.mapNotNull { it.toAccount() }
        // The cache only counts when every known network has an account and all of its alternate paths.
        val complete = Networks.all.all { network ->
            accounts.any { it.network.id == network.id } &&
                network.alternateDerivationPaths.all { path ->
                    (accounts + alternates).any { other ->
                        other.network.id == network.id && other.derivationPath == path
                    }
                }
        }
        /**
         * Example: if a network declares one alternate path and no account in accounts or
         * alternates has that network and path, the whole result is null.
         */
        return if (complete) WalletAccounts(accounts, alternates) else null
    }

    /** The fingerprint of the cached accounts, or null when nothing is cached. */
    suspend fun loadFingerprint(walletId: String): WalletFingerprint? =
        loadAccounts(walletId)?.let(WalletFingerprint::of)

    /**
     * The path is always written, so the null-means-default rule only covers entries stored
     * without a path.
     */
    suspend fun saveAccounts(walletId: String, accounts: WalletAccounts) {
        fun Account.toCached() = CachedAccount(
            networkId = network.id,
            address = address,
            publicKeyHex = publicKey.toHex(),
            path = derivationPath.toString(),
        )
        write(
            key = key(KEY_ACCOUNTS, walletId),
            serializer = CachedAccounts.serializer(),
            value = CachedAccounts(
                accounts = accounts.accounts.map(Account::toCached),
                alternates = accounts.alternates.map(Account::toCached),
            ),
        )
    }

    /**
     * A single balance that is not a valid number makes the whole snapshot null, not just that
     * entry.
     */
    suspend fun loadPortfolio(walletId: String): PortfolioSnapshot? {
        val cached = read(key(KEY_PORTFOLIO, walletId), CachedPortfolio.serializer()) ?: return null
        return runCatching {
            PortfolioSnapshot(
                balances = cached.balances.mapValues { BigInteger(it.value) },
                balancesUpdatedAtMillis = cached.balancesUpdatedAtMillis,
            )
        }.getOrNull()
    }

    suspend fun savePortfolio(walletId: String, snapshot: PortfolioSnapshot) {
        write(
            key = key(KEY_PORTFOLIO, walletId),
            serializer = CachedPortfolio.serializer(),
            value = CachedPortfolio(
                balances = snapshot.balances.mapValues { it.value.toString() },
                balancesUpdatedAtMillis = snapshot.balancesUpdatedAtMillis,
            ),
        )
    }

    /**
     * A record that fails to convert drops its asset's whole history, while the other assets are
     * still returned.
     */
    suspend fun loadHistory(walletId: String): Map<String, CachedAssetHistory> {
        val cached = read(key(KEY_HISTORY, walletId), CachedHistories.serializer()) ?: return emptyMap()
        return cached.byAsset.mapNotNull { (assetId, history) ->
            runCatching {
                assetId to CachedAssetHistory(
                    records = history.records.map { it.toRecord(resolveAsset) },
                    loadedAtMillis = history.loadedAtMillis,
                )
            }.getOrNull()
        }.toMap()
    }

    /**
     * The full map is written as one value under one key, so the call stores exactly the histories
     * passed in.
     */
    suspend fun saveHistory(walletId: String, histories: Map<String, CachedAssetHistory>) {
        write(
            key = key(KEY_HISTORY, walletId),
            serializer = CachedHistories.serializer(),
            value = CachedHistories(
                byAsset = histories.mapValues { (_, history) ->
                    CachedHistory(
                        records = history.records.map(CachedTx::of),
                        loadedAtMillis = history.loadedAtMillis,
                    )
                },
            ),
        )
    }

    /**
     * Each base key is combined with the wallet id through SecureKeys.forWallet, so wallets do not
     * share entries.
     */
    private fun key(base: String, walletId: String): String = SecureKeys.forWallet(base, walletId)

    /**
     * An exception or null from the store and any decode failure both give null; the finally block
     * zeroes the bytes on every path once they were read.
     */
    private suspend fun <T> read(key: String, serializer: KSerializer<T>): T? {
        val bytes = runCatching { store.read(key) }.getOrNull() ?: return null
        return try {
            runCatching { json.decodeFromString(serializer, String(bytes, Charsets.UTF_8)) }.getOrNull()
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Encoding runs outside runCatching, so a serialization error still reaches the caller, while
     * a store failure is swallowed and the caller is not told of it.
     */
    private suspend fun <T> write(key: String, serializer: KSerializer<T>, value: T) {
        val bytes = json.encodeToString(serializer, value).toByteArray(Charsets.UTF_8)
        try {
            runCatching { store.write(key, bytes) }
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Base names only; key combines each one with a wallet id before the store is used.
     */
    private companion object {
        const val KEY_ACCOUNTS = "cache_accounts"
        const val KEY_PORTFOLIO = "cache_portfolio"
        const val KEY_HISTORY = "cache_history"
    }
}
