package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.net.EthereumReceipt
import com.melrora.wallet.kit.net.EthereumRpcClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

class EvmAdapter(
    private val net: EthereumRpcClient,
    private val context: PrepareContext,
    private val sentLog: SentTransactionLog?,
    private val nativeAsset: Asset,
) : ChainAdapter {

    // Sent transactions from the local log that the indexer does not list yet.
    // Pending ones are checked against the node, at most ten per call.
    private suspend fun localRecords(
        asset: Asset,
        own: String,
        indexed: List<TxRecord>,
    ): List<TxRecord> {
        val log = sentLog ?: return emptyList()
        // Hashes compare lowercased so hex case differences don't list one transaction twice.
        val indexedHashes = indexed.map { it.hash.lowercase() }.toSet()
        val local = log.forAsset(asset.id).filter {
            it.networkId == network.id &&
                it.hash.lowercase() !in indexedHashes &&
                sameAddress(it.from, own)
        }
        var nodePolls = 0
        // Read once, so every entry is aged against the same instant; the cutoff is 1800000 ms.
        val nowMs = context.clock.nowMillis()
        return local.map { entry ->
            var status = TxStatus.valueOf(entry.status)
            var fee = entry.fee.toBigIntegerOrNull()
            var notFound = false
            var receipt: EthereumReceipt? = null
            if (status == TxStatus.PENDING && nodePolls < 10) {
                // The poll is counted before the call, so failed requests still use up the ten
                // allowed.
                nodePolls++
                receipt = try {
                    net.getTransactionReceipt(entry.hash)
                } catch (e: NetworkException) {
                    null
                }
                // A receipt without a block number counts as still pending, so the log is left
                // unsettled.
                if (receipt?.blockNumber != null) {
                    status = if (receipt.success) TxStatus.CONFIRMED else TxStatus.FAILED
                    // Fee in wei is gas used times effective gas price, e.g. 21000 × 2000000000 =
                    // 42000000000000. Without a price the logged fee stays.
                    fee = receipt.effectiveGasPrice?.let { receipt.gasUsed.multiply(it) } ?: fee
                    log.settle(
                        hash = entry.hash,
                        status = status,
                        fee = fee,
                    )
                } else if (receipt == null && nowMs - entry.createdAtMillis >= 30 * 60_000L) {
                    // An old pending transaction the node no longer knows about.
                    notFound = try {
                        net.getTransactionByHash(entry.hash) == null
                    } catch (e: NetworkException) {
                        // A network error never marks the entry not found; only a definite null
                        // answer from the node does.
                        false
                    }
                }
            }
            val self = sameAddress(entry.to, own)
            TxRecord(
                asset = asset,
                hash = entry.hash,
                direction = if (self) TxDirection.SELF else TxDirection.OUT,
                amount = entry.amount.toBigIntegerOrNull() ?: BigInteger.ZERO,
                fee = fee,
                feeAsset = nativeAsset,
                otherParty = entry.to,
                timeMillis = if (status == TxStatus.PENDING) null else entry.settledAtMillis ?: entry.createdAtMillis,
                status = status,
                explorerUrl = network.explorer.transaction(entry.hash),
                createdAtMillis = entry.createdAtMillis,
                notFound = notFound,
            )
        }
    }
}
