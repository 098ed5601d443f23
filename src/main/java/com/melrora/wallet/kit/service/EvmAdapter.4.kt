package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.net.BlockscoutClient
import com.melrora.wallet.kit.net.BlockscoutTokenTransfer
import com.melrora.wallet.kit.net.BlockscoutTransaction
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

/**
 * EVM adapter: history comes from a Blockscout indexer when one is configured.
 */
internal class EvmAdapter(
    private val blockscout: BlockscoutClient?,
    private val native: Asset,
) : ChainAdapter {

    /**
     * Without an indexer, only local records are returned, on the first call only, with no next
     * cursor. Network failures surface as WalletException; other exceptions pass through
     * unchanged.
     */
    override suspend fun historyPage(asset: Asset, account: Account, cursor: HistoryCursor?): HistoryPage {
        try {
            val a = account.address
            val bs = blockscout ?: run {
                val locals = if (cursor == null) localRecords(asset, a, emptyList()) else emptyList()
                return HistoryPage(locals, null)
            }
            // A null cursor requests the first page, so no paging params are sent.
            val page = cursor?.let { HistoryCursors.params(it) }
            val (indexed, next) = if (!asset.isToken) {
                val (txs, next) = bs.transactionsPage(a, page)
                // Zero-value transactions are kept only when this account sent them.
                val records = txs
                    .filter { it.value.signum() > 0 || sameAddress(it.from?.hash, a) }
                    .map { nativeRecord(asset, a, it) }
                records to next
            } else {
                // Token assets must carry a contract address; a null one throws here.
                val (transfers, next) = bs.tokenTransfersPage(a, asset.contract!!, page)
                val records = transfers.mapNotNull { tokenRecord(asset, a, it) }
                records to next
            }
            // Local records are only added to the first page.
            val locals = if (cursor == null) localRecords(asset, a, indexed) else emptyList()
            return HistoryPage(indexed + locals, HistoryCursors.ofParams(next))
        } catch (e: NetworkException) {
            throw WalletException(e.toWalletError(), e)
        }
    }

    private fun tokenRecord(asset: Asset, address: String, t: BlockscoutTokenTransfer): TxRecord? {
        // Transfers without a hash, or with a missing or non-positive total, are dropped rather
        // than recorded.
        val hash = t.hash ?: return null
        val value = t.total?.value ?: BigInteger.ZERO
        if (value.signum() <= 0) return null
        val from = t.from?.hash
        val to = t.to?.hash
        val dir = direction(address, from, to)
        return TxRecord(
            asset = asset, txHash = hash, direction = dir, value = value, fee = null, feeAsset = native,
            counterparty = if (dir == TxDirection.IN) from else to,
            timestampMillis = t.timestamp?.let { parseTime(it) },
            status = if (t.blockNumber == null) TxStatus.PENDING else TxStatus.CONFIRMED,
            confirmations = null,
            explorerLink = network.explorer.transaction(hash),
            logIndex = t.logIndex,
        )
    }

    private fun nativeRecord(asset: Asset, address: String, tx: BlockscoutTransaction): TxRecord {
        val dir = direction(address, tx.from?.hash, tx.to?.hash)
        val value = tx.value
        // The fee is only set for transactions that are not incoming.
        val fee = if (dir != TxDirection.IN) tx.fee?.value else null
        // For incoming transactions the counterparty is the sender; otherwise it is the recipient.
        return TxRecord(
            asset = asset, txHash = tx.hash, direction = dir, value = value, fee = fee, feeAsset = native,
            counterparty = if (dir == TxDirection.IN) tx.from?.hash else tx.to?.hash,
            timestampMillis = tx.timestamp?.let { parseTime(it) },
            status = when (tx.status) { "ok" -> TxStatus.CONFIRMED; "error" -> TxStatus.FAILED; else -> TxStatus.PENDING },
            confirmations = tx.confirmations,
            explorerLink = network.explorer.transaction(tx.hash),
        )
    }

}
