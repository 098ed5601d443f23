package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaRpcClient
import java.math.BigInteger

class SolanaAdapter(
    private val sentLog: SentTransactionLog?,
    private val client: SolanaRpcClient,
    private val native: Asset,
) : ChainAdapter {
    /** Locally recorded outgoing records, status reconciled against the network. */
    private suspend fun localRecords(asset: Asset, own: String, listed: Set<String>): List<TxRecord> {
        val log = sentLog ?: return emptyList()
        val entries = log.forAsset(asset.id)
            .filter { it.networkId == network.id && it.hash !in listed && it.from == own }
        if (entries.isEmpty()) return emptyList()
        // At most ten pending entries are checked per call. Any others keep their stored status
        // until a later call.
        val pending = entries.filter { it.status == "PENDING" }.take(10)
        val statuses = if (pending.isEmpty()) emptyMap() else try {
            val hashes = pending.map { it.hash }
            // Results pair with hashes by position. A failed query leaves the map empty, so every
            // entry keeps its stored status.
            hashes.zip(client.read { endpoint -> client.signatureStatusesAt(endpoint, hashes) }).toMap()
        } catch (e: NetworkException) {
            emptyMap()
        }
        // The current block height is fetched lazily, only for pending entries the
        // network does not know yet, and reused once it is known.
        var height: Long? = null
        return entries.map { entry ->
            var status = TxStatus.valueOf(entry.status)
            var fee = entry.fee.toBigIntegerOrNull()
            var reason = entry.failureReason?.let { name -> TxFailureReason.entries.find { it.name == name } }
            if (status == TxStatus.PENDING && entry.hash in statuses) {
                val signature = statuses[entry.hash]
                if (signature != null) {
                    // A "processed" status is not final, so the entry stays pending.
                    if (signature.confirmationStatus == "confirmed" || signature.confirmationStatus == "finalized") {
                        status = if (signature.failed) TxStatus.FAILED else TxStatus.CONFIRMED
                        sentLog.settle(entry.hash, status, fee)
                    }
                } else if (entry.lastValidBlockHeight != null) {
                    // A failed height fetch stores null, so the next entry tries again.
                    val now = height ?: runCatching { client.read { endpoint -> client.blockHeightAt(endpoint) } }.getOrNull().also { height = it }
                    // Strictly greater: with lastValidBlockHeight 500, a height of 500 stays
                    // pending and 501 expires.
                    if (now != null && now > entry.lastValidBlockHeight) {
                        status = TxStatus.FAILED; fee = BigInteger.ZERO; reason = TxFailureReason.EXPIRED
                        sentLog.settle(entry.hash, status, fee, TxFailureReason.EXPIRED)
                    }
                }
            }
            TxRecord(
                asset = asset,
                hash = entry.hash,
                direction = TxDirection.OUT,
                amount = entry.amount.toBigIntegerOrNull() ?: BigInteger.ZERO,
                fee = fee,
                feeAsset = native,
                to = entry.to,
                timestampSeconds = if (status == TxStatus.PENDING) null else (entry.settledAtMillis ?: entry.createdAtMillis),
                status = status,
                null,
                explorerUrl = network.explorer.transaction(entry.hash),
                failureReason = if (status == TxStatus.FAILED) reason else null,
                createdAtMillis = entry.createdAtMillis,
            )
        }
    }
}
