package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.UtxoApiKind
import com.melrora.wallet.kit.net.BlockbookClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigDecimal
import java.math.BigInteger

/** [UtxoBackend] over a Blockbook indexer ([BlockbookClient]). */
class BlockbookBackend(private val client: BlockbookClient) : UtxoBackend {

    override val kind = UtxoApiKind.BLOCKBOOK

    override val baseUrl: String get() = client.baseUrl

    override suspend fun balance(address: String): BigInteger = client.address(address).total

    override suspend fun coins(address: String): List<UtxoCoin> =
        client.utxos(address).map {
            UtxoCoin(it.txid, it.vout, it.value, it.confirmations > 0L)
        }

    /**
     * A transaction the indexer cannot find reports 0, the same as an unconfirmed one.
     */
    override suspend fun confirmations(txid: String): Long = client.transaction(txid)?.confirmations ?: 0L

    override suspend fun broadcast(rawHex: String): String = client.broadcast(rawHex)

    suspend fun estimateFee(blocks: Int): BigDecimal? = client.estimateFee(blocks)

    /**
     * Which of [txids] are spent only from [address] — every input belongs to it and there is at
     * least one input. Checks at most [MAX_OWN_CHECKS] txids to cap requests.
     */
    override suspend fun ownTransactions(address: String, txids: Set<String>): Set<String> {
        val owned = mutableSetOf<String>()
        // Txids past the first ten in set order are never checked and never returned.
        for (txid in txids.take(MAX_OWN_CHECKS)) {
            val tx = client.transaction(txid) ?: continue
            // Every input must list exactly this one address; multi-address inputs do not count.
            val allMine = tx.vin.isNotEmpty() && tx.vin.all { it.addresses == listOf(address) }
            if (allMine) owned += txid
        }
        return owned
    }

    override suspend fun historyPage(
        address: String,
        asset: Asset,
        network: Network,
        after: String?,
    ): Pair<List<TxRecord>, String?> {
        // The cursor is the next page number; a missing cursor starts at page 1.
        val page = if (after == null) {
            1
        } else {
            // Cursors handed out are always page + 1, so never below 2; a cursor that is not a
            // number, or is 1 or less, is rejected.
            after.toIntOrNull()?.takeIf { it > 1 } ?: throw NetworkException.InvalidResponse("page")
        }
        val resp = client.transactions(address, page)
        val totalPages = resp.totalPages
        // Another page is offered only when the total is known and larger, so page 2 of 3 gives
        // "3" and a missing total ends paging.
        val next = totalPages?.takeIf { page < it }?.let { (page + 1).toString() }
        return resp.transactions.map { blockbookRecord(it, address, asset, network) } to next
    }

    private companion object {
        const val MAX_OWN_CHECKS = 10
    }
}
