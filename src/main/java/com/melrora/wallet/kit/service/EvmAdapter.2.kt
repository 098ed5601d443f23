package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.DetectedToken
import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.encoding.Abi
import com.melrora.wallet.kit.ethereum.Erc20
import com.melrora.wallet.kit.ethereum.EthereumAddress
import com.melrora.wallet.kit.ethereum.Multicall3
import com.melrora.wallet.kit.net.BlockscoutClient
import com.melrora.wallet.kit.net.EthereumRpcClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

class EvmAdapter(
    override val network: Network,
    private val rpc: EthereumRpcClient,
    private val detectionIndexer: BlockscoutClient? = null,
) : ChainAdapter {

    private val native: Asset

    private suspend fun balanceOf(asset: Asset, address: String): BigInteger =
        if (asset.isToken) {
            val word = rpc.call(to = asset.contract!!, data = Erc20.balanceOfData(address))
            // A reply shorter than one 32-byte ABI word cannot hold a uint256, so it is rejected
            // instead of being read as a smaller number.
            if (word.size < 32) throw NetworkException.InvalidResponse("balanceOf")
            // Signum 1 reads the word as unsigned, so a set top bit never yields a negative
            // balance.
            BigInteger(1, word.copyOfRange(0, 32))
        } else {
            rpc.getBalance(address)
        }

    /** Reads the balances of [assets] through Multicall3 `aggregate3` calls, 100 assets per call. */
    private suspend fun multicallBalances(
        multicallAddress: String,
        owner: String,
        assets: List<Asset>,
    ): Map<Asset, BigInteger?> {
        val ownerBytes = EthereumAddress.toBytes(owner)
        val mc3 = EthereumAddress.toBytes(multicallAddress)
        // Insertion order follows the order of assets.
        val out = LinkedHashMap<Asset, BigInteger?>()
        // Each chunk is one RPC call, so 250 assets make three calls of 100, 100 and 50.
        for (chunk in assets.chunked(100)) {
            val calls = chunk.map { asset ->
                if (asset.isToken) {
                    Multicall3.Call(
                        target = EthereumAddress.toBytes(asset.contract!!),
                        callData = Abi.balanceOfCall(ownerBytes),
                    )
                } else {
                    // The native balance is read through the multicall contract's own
                    // getEthBalance, so it shares the batch with token calls.
                    Multicall3.Call(target = mc3, callData = Multicall3.getEthBalanceData(ownerBytes))
                }
            }
            val decoded = rpc.callDecoded(multicallAddress, Multicall3.encodeAggregate3(calls)) { reply ->
                Multicall3.decodeAggregate3(reply, calls.size)
            }
            // Results pair with assets by position, so decoded order must match the order of
            // calls.
            for ((asset, result) in chunk.zip(decoded)) {
                // An unreadable sub-call result is stored as null.
                out[asset] = result.uint256OrNull()
            }
        }
        return out
    }

    @Throws(WalletException::class)
    override suspend fun detectTokens(account: Account): DetectionPart {
        try {
            // Read native + every catalog token without a per-contract fallback; only
            // positive readings become detected tokens.
            val candidates = listOf(native) + Assets.tokensOn(network)
            val readings = readBalances(account, candidates, individualFallback = false)
            val catalog = candidates.mapNotNull { asset ->
                val balance = readings[asset]
                // Zero and unreadable balances are both left out.
                if (balance != null && balance.signum() > 0) {
                    DetectedToken(network = network, contract = asset.contract, balance = balance, asset = asset)
                } else null
            }.toMutableList()

            // Long-tail discovery via the per-chain Blockscout indexer: every ERC-20 the
            // account holds with a positive balance that is not already in the catalog.
            // If the chain has no indexer, the catalog-only result is returned as exact.
            val indexer = detectionIndexer ?: return DetectionPart(catalog, exact = true)
            val discovered = mutableListOf<DetectedToken>()
            // Bounded pagination: read at most four pages, then stop.
            var pageKey: Map<String, String>? = null
            var pagesRead = 0
            try {
                do {
                    val (page, nextKey) = indexer.tokenBalancesPage(account.address, pageKey)
                    for (tb in page) {
                        val token = tb.token ?: continue
                        val contract = token.contract ?: continue
                        // A token with no type is still accepted. Only a known type other than
                        // ERC-20 is skipped.
                        if (token.type != null && token.type != "ERC-20") continue
                        if (tb.value.signum() <= 0) continue
                        val address = (AddressValidator.validate(network, contract) as? AddressValidation.Valid)
                            ?.address ?: continue
                        // Skip anything already in the catalog.
                        if (Assets.catalogToken(network, address) != null) continue
                        discovered += DetectedToken(
                            network = network,
                            contract = address,
                            balance = tb.value,
                            // Discovered tokens have no catalog asset.
                            asset = null,
                        )
                    }
                    pageKey = nextKey
                    pagesRead++
                } while (pageKey != null && pagesRead < 4)
            } catch (e: NetworkException) {
                // The indexer failed: return the catalog-only result marked inexact.
                return DetectionPart(tokens = catalog, exact = false)
            }
            // Catalog tokens stay first, ahead of discovered ones.
            catalog.addAll(discovered)
            return DetectionPart(tokens = catalog, exact = true)
        } catch (e: NetworkException) {
            // Indexer failures are handled inside, so only catalog reads reach this wrapper.
            throw WalletException(e.toWalletError(), e)
        }
    }
}
