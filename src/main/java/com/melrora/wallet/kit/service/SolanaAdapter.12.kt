package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.encoding.Base58
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaRpcClient
import java.util.concurrent.ConcurrentHashMap

public class SolanaAdapter : ChainAdapter {

    private val client: SolanaRpcClient

    /**
     * Cache of finalized transactions already fetched from RPC, keyed by asset id and account
     * address. A finalized transaction does not change, so a repeat history load takes it from
     * here instead of fetching it again. Each entry keeps at most the last 500 transactions.
     */
    private val finalized = ConcurrentHashMap<String, List<CachedTx>>()
    private class CachedTx(val signature: String, val record: TxRecord?)

    override suspend fun historyPage(
        asset: Asset,
        account: Account,
        cursor: HistoryCursor?,
    ): HistoryPage = try {
        val own = account.address
        // A cursor token must decode as Base58 to exactly 64 bytes, the length of a signature;
        // anything else is rejected as an invalid cursor.
        val beforeSig = cursor?.token?.also { if (Base58.decodeOrNull(it)?.size != 64) throw HistoryCursors.invalid() }
        val queriedAddress = if (asset.isToken) ata(own, asset).first else own
        val sigs = client.signaturesForAddress(queriedAddress, 25, beforeSig)
        val cacheKey = "${asset.id}:$own"
        val known = finalized[cacheKey].orEmpty().associateBy { it.signature }
        var fetched = 0
        var lastRead: String? = null
        var stoppedEarly = false
        val records = mutableListOf<CachedTx>()
        for (sig in sigs) {
            val hit = known[sig.signature]
            // Cache hits do not count toward the fetch limit.
            if (hit != null) { records += hit; lastRead = sig.signature; continue }
            // At most 10 transactions are fetched per page; the rest are left for the next page.
            if (fetched >= 10) { stoppedEarly = true; break }
            fetched++
            val tx = client.transaction(sig.signature)
            // A null result still advances the cursor, so it is skipped, not retried.
            lastRead = sig.signature
            if (tx != null) {
                val rec = if (asset.isToken) tokenRecord(tx, sig.signature, asset, own) else solRecord(tx, sig.signature, own)
                val cached = CachedTx(sig.signature, rec)
                records += cached
                // Only finalized transactions are cached, since those at lower confirmation
                // statuses may still change.
                if (sig.confirmationStatus == "finalized")
                    finalized.merge(cacheKey, listOf(cached)) { a, b ->
                        (a + b).distinctBy { it.signature }.takeLast(500)
                    }
            }
        }
        val fromChain = records.mapNotNull { it.record }
        // First page only: add records from the local ledger, given the signatures the chain returned.
        val local = if (cursor == null) localRecords(asset, own, sigs.map { it.signature }.toSet())
                    else emptyList()
        val next = when {
            // When the fetch limit stops the loop, the next page starts after the last signature
            // read, so the unread ones are requested again.
            stoppedEarly -> lastRead
            // A full batch of 25 means older signatures may remain.
            sigs.size >= 25 -> sigs.last().signature
            else -> null
        }
        HistoryPage(fromChain + local, HistoryCursors.ofText(next))
    } catch (e: NetworkException) {
        throw WalletException(toWalletError(e), e)
    }
}
