package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkEndpoints
import com.melrora.wallet.kit.chains.SolanaFeePolicy
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaRpcClient
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * Solana chain adapter: a [ChainAdapter] backed by a [SolanaRpcClient].
 */
class SolanaAdapter(
    override val network: Network,
    http: HttpClient,
    private val context: PrepareContext,
    private val sentLog: SentTransactionLog? = null,
) : ChainAdapter {
    private class CachedTx(val signature: String, val record: TxRecord?)

    /**
     * Fails at construction if the endpoints are not Solana endpoints.
     */
    private val client: SolanaRpcClient =
        SolanaRpcClient(http, network.endpoints as NetworkEndpoints.Solana)
    private val policy: SolanaFeePolicy =
        requireNotNull(network.solanaFees) { "not a Solana network" }
    private val native: Asset = Assets.nativeOf(network)

    /** Cached rent amounts. */
    private val rentCache = ConcurrentHashMap<Pair<String, Long>, BigInteger>()

    /** The owning program of each mint, cached. */
    private val mintPrograms = ConcurrentHashMap<String, String>()

    /** Finalized transactions per account. */
    private val finalized = ConcurrentHashMap<String, List<CachedTx>>()

    /**
     * Readings with no amount are dropped, so an unknown balance is absent rather than zero.
     */
    override suspend fun balances(account: Account, assets: List<Asset>): Map<Asset, BigInteger> =
        balanceReadings(account, assets).mapNotNull { (asset, reading) ->
            reading.amount?.let { asset to it }
        }.toMap()

    override suspend fun balanceReadings(
        account: Account,
        assets: List<Asset>,
    ): Map<Asset, BalanceReading> {
        val out = linkedMapOf<Asset, BalanceReading>()
        try {
            // Any non-token asset in the request triggers one native read, stored under this
            // network's native asset.
            if (assets.any { !it.isToken }) {
                val amount = client.read { client.balanceAt(it, account.address) }
                out[native] = BalanceReading(amount)
            }
            // Tokens without a contract address are skipped, so they are absent from the result.
            val tokens = assets.filter { it.isToken && it.contract != null }
            if (tokens.isNotEmpty()) out += tokenBalances(account.address, tokens)
        } catch (exception: NetworkException) {
            throw WalletException(exception.toWalletError(), exception)
        }
        return out
    }

    /**
     * Twice the block time, rounded up to whole seconds and at least 1; for example, 400 ms blocks
     * give (800 + 999) / 1000 = 1 second.
     */
    private fun etaSeconds(): Long = max(1L, (network.blockTimeMillis * 2 + 999) / 1000)

    private companion object {
        const val MAX_TRANSACTIONS_PER_REFRESH = 10
        const val MAX_STATUS_POLLS = 10
        const val MAX_REFERENCES = 5
        const val MAX_ERROR_DETAIL = 200
        const val PAGE_SIZE = 25
        const val SIGNATURE_BYTES = 64

        /** 32 zero bytes. */
        val ZERO_HASH = ByteArray(32)
        val MIN_INCOMING_LAMPORTS: BigInteger = BigInteger.valueOf(10_000L)
    }
}
