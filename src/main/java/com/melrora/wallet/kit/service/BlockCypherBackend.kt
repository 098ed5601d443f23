/*
 * Adapts a BlockCypherClient to UtxoBackend, mostly by passing calls through and reshaping
 * results. History paging passes a block-height cursor, as a string, from one historyPage call to
 * the next. Ownership checks fetch transactions one at a time, up to a small cap. Fee tiers come
 * from the chain summary, outside the interface.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.UtxoApiKind
import com.melrora.wallet.kit.net.BlockCypherClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

/**
 * [UtxoBackend] backed by the BlockCypher API.
 */
class BlockCypherBackend(private val client: BlockCypherClient) : UtxoBackend {
    override val baseUrl get() = client.baseUrl
    override val kind = UtxoApiKind.BLOCKCYPHER

    override suspend fun balance(address: String): BigInteger = client.balance(address)

    override suspend fun coins(address: String): List<UtxoCoin> =
        client.unspent(address).map { c ->
            UtxoCoin(c.txHash.lowercase(), c.txOutputN.toInt(), c.value, c.confirmations > 0)
        }

    override suspend fun ownTransactions(address: String, txids: Set<String>): Set<String> {
        val own = mutableSetOf<String>()
        // Only the first five ids in the set's iteration order are fetched, and a transaction the
        // client cannot return is skipped.
        for (txid in txids.take(MAX_OWN_CHECKS)) {
            val tx = client.transaction(txid) ?: continue
            val inputs = tx.inputs
            // Owned means every input lists exactly this one address, so a shared input or an
            // empty input list fails.
            if (inputs.isNotEmpty() && inputs.all { it.addresses == listOf(address) }) own += txid
        }
        return own
    }

    override suspend fun historyPage(
        address: String,
        asset: Asset,
        network: Network,
        after: String?,
    ): Pair<List<TxRecord>, String?> {
        // Null starts from the newest page, and "0" or "abc" throws.
        val before = after?.toLongOrNull()?.takeIf { it > 0 } ?: if (after != null) {
            throw NetworkException.InvalidResponse("before")
        } else null
        val page = client.history(address, before)
        // The next cursor is the lowest confirmed block height on this page, offered only while it moves back.
        val lowestConfirmed = page.txs.asSequence()
            .filter { it.blockHeight >= 0 }
            .map { it.blockHeight }
            .minOrNull()
        // With before 800, a lowest height of 790 gives "790", while 800 gives null.
        val nextCursor = if (
            page.hasMore && lowestConfirmed != null &&
            (before == null || lowestConfirmed < before)
        ) {
            lowestConfirmed.toString()
        } else {
            null
        }
        return page.txs.map { blockCypherRecord(it, address, asset, network) } to nextCursor
    }

    /**
     * A missing transaction or a negative count reads as zero.
     */
    override suspend fun confirmations(txid: String): Long =
        client.transaction(txid)?.confirmations?.coerceAtLeast(0) ?: 0L

    override suspend fun broadcast(rawHex: String): String = client.push(rawHex)

    /** `(high, medium, low)` fee per kilobyte. */
    suspend fun feesPerKilobyte(): Triple<BigInteger, BigInteger, BigInteger> {
        val chain = client.chain()
        return Triple(chain.highFeePerKb, chain.mediumFeePerKb, chain.lowFeePerKb)
    }

    private companion object {
        const val MAX_OWN_CHECKS = 5
    }
}
