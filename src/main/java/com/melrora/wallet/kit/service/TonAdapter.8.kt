package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.TonClient

class TonAdapter(
    private val client: TonClient,
) : ChainAdapter {

    // Builds one page of transaction history for an account and asset: the indexed TON or jetton
    // records, plus local records on the first page.
    override suspend fun historyPage(
        asset: Asset,
        account: Account,
        cursor: HistoryCursor?,
    ): HistoryPage = try {
        val own = own(account)
        // A cursor token must be a non-negative logical time.
        val before = cursor?.token?.also {
            // A missing or non-numeric token counts as -1, so it is rejected the same way as a
            // negative one; zero passes.
            if ((it.toBigIntegerOrNull()?.signum() ?: -1) < 0) throw HistoryCursors.invalid()
        }
        if (!asset.isToken) {
            val transactions = client.transactions(account.address, limit = 25, beforeLt = before)
            val indexed = transactions.flatMap { tonRecords(it, own) }
            // Local records are added only on the first page so later pages never repeat them.
            // Hashes already indexed are passed along so the same transaction is not listed twice.
            val local = if (cursor == null) {
                val seen = indexed.map { it.hash }.toSet()
                localRecords(
                    asset = asset,
                    account = account,
                    owner = own,
                    transactions = transactions,
                    transfers = emptyList(),
                    indexedHashes = seen,
                )
            } else {
                emptyList()
            }
            HistoryPage(indexed + local, nextPage(transactions, "lt"))
        } else {
            // Fee data comes from the newest TON transactions on the first page; on later pages it
            // comes from the TON transactions before the newest transfer of this page.
            val newest = if (cursor == null) {
                client.transactions(account.address, limit = 25)
            } else {
                null
            }
            val jettonMaster = master(asset)
            val transfers = client.jettonTransfers(
                account = account.address,
                jetton = jettonMaster,
                limit = 25,
                beforeLt = before,
            )
            // On later pages, transfers without a numeric transaction_lt are ignored, and if none
            // has one, no fee data is loaded.
            val labels =
                newest ?: transfers
                    .mapNotNull { it.text("transaction_lt")?.toBigIntegerOrNull() }
                    .maxOrNull()
                    ?.let {
                        client.transactions(account.address, limit = 25, beforeLt = it.toString())
                    } ?: emptyList()
            val fees = jettonFees(labels)
            val indexed = transfers.mapNotNull { item ->
                jettonRecord(item, asset, own, fees)
            }
            val local = if (cursor == null) {
                val seen = indexed.map { it.hash }.toSet()
                localRecords(
                    asset = asset,
                    account = account,
                    owner = own,
                    transactions = labels,
                    transfers = transfers,
                    indexedHashes = seen,
                )
            } else {
                emptyList()
            }
            // The next cursor comes from this page's transfers, matching the transaction_lt
            // ordering used for beforeLt.
            HistoryPage(indexed + local, nextPage(transfers, "transaction_lt"))
        }
    } catch (e: NetworkException) {
        // The original network error is kept as the cause.
        throw WalletException(e.toWalletError(), e)
    }

}
