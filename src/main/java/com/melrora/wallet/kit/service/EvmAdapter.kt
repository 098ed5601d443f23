package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkEndpoints
import com.melrora.wallet.kit.chains.TokenDetectionKind
import com.melrora.wallet.kit.net.BlockscoutClient
import com.melrora.wallet.kit.net.EthereumRpcClient
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

class EvmAdapter(
    override val network: Network,
    http: HttpClient,
    private val context: PrepareContext,
    private val sentLog: SentTransactionLog? = null,
) : ChainAdapter {

    /**
     * Throws ClassCastException when the network's endpoints are not the EVM kind.
     */
    private val endpoints = network.endpoints as NetworkEndpoints.Evm
    private val rpc = EthereumRpcClient(http, endpoints)

    @Volatile private var chainVerified = false

    // Null on networks without Blockscout.
    private val blockscout = endpoints.blockscoutUrl?.let { BlockscoutClient(http, it) }

    // Indexer for token detection; only set when the network detects tokens
    // through Blockscout and has a detection URL.
    private val detectionIndexer = network.tokenDetectionUrl
        ?.takeIf { network.tokenDetection == TokenDetectionKind.BLOCKSCOUT }
        ?.let { BlockscoutClient(http, it) }

    private val nativeAsset = Assets.nativeOf(network)
    private val policy = network.evmFees

    override suspend fun balances(account: Account, assets: List<Asset>): Map<Asset, BigInteger> =
        try {
            readBalances(account, assets, individualFallback = true)
        } catch (error: NetworkException) {
            // Only NetworkException is wrapped; any other exception passes through unchanged.
            throw WalletException(error.toWalletError(), error)
        }

    /**
     * Reads balances through the network's Multicall3 when it has one and more
     * than one asset is asked for. Without a multicall, for a single asset, or
     * when the multicall fails and [individualFallback] is set, each asset is
     * read on its own. When the multicall result lacks the native asset, it is
     * read with one extra `getBalance` call; a failure there is ignored.
     */
    private suspend fun readBalances(
        account: Account,
        assets: List<Asset>,
        individualFallback: Boolean,
    ): Map<Asset, BigInteger> {
        val multicall = network.multicall3
        if (multicall != null && assets.size > 1) {
            val decoded = try {
                multicallBalances(multicall, account.address, assets)
            } catch (error: NetworkException) {
                // With the fallback off, the multicall error goes to the caller; otherwise a null
                // here sends every asset through the per-asset loop below.
                if (!individualFallback) throw error
                null
            }
            if (decoded != null) {
                // Assets whose multicall value came back null are dropped, so the result can hold
                // fewer keys than were asked for.
                val result = decoded.entries
                    .mapNotNull { (asset, value) -> value?.let { asset to it } }
                    .toMap(LinkedHashMap())
                val nativeRequested = assets.firstOrNull { !it.isToken() }
                // A multicall result may leave out the native asset; if the extra read fails, the
                // partial map is still returned, not an error.
                if (nativeRequested != null && nativeRequested !in result) {
                    try {
                        result[nativeRequested] = rpc.getBalance(account.address)
                    } catch (error: NetworkException) {
                        return result
                    }
                }
                return result
            }
        }
        // One read per asset; the last error is thrown only when no asset could be read.
        val result = mutableMapOf<Asset, BigInteger>()
        var lastError: NetworkException? = null
        for (asset in assets) {
            try {
                result[asset] = balanceOf(asset, account.address)
            } catch (error: NetworkException) {
                lastError = error
            }
        }
        // Partial results win over errors, so callers must expect missing assets; an empty asset
        // list yields an empty map without any call.
        if (result.isEmpty() && lastError != null) throw lastError
        return result
    }

    companion object {
        const val MAX_DETECTION_PAGES = 4
        const val MAX_RECEIPT_POLLS = 10

        val NATIVE_TRANSFER_GAS: BigInteger = EVM_NATIVE_TRANSFER_GAS
        val MIN_PRIORITY_FEE: BigInteger = EVM_MIN_TIER_PRIORITY_FEE
        val FALLBACK_TOKEN_GAS: BigInteger = BigInteger.valueOf(100000L)
    }

}
