/*
 * Adapts an Esplora HTTP client to the UtxoBackend interface, turning address, UTXO,
 * transaction-status and tip-height responses into wallet types. Each method makes its own client
 * calls and keeps no state between them. History pages return records with a cursor to pass back
 * as after, and confirmation counts combine a transaction's block height with the current tip.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.UtxoApiKind
import com.melrora.wallet.kit.net.BitcoinFeeRates
import com.melrora.wallet.kit.net.EsploraClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger
import kotlin.math.max

internal class EsploraBackend(
    private val client: EsploraClient,
    override val baseUrl: String,
) : UtxoBackend {
    override val kind: UtxoApiKind = UtxoApiKind.ESPLORA

    override suspend fun balance(address: String): BigInteger = client.address(address).balance

    override suspend fun coins(address: String): List<UtxoCoin> =
        client.utxos(address).map { UtxoCoin(it.txid, it.vout, it.value, it.status.confirmed) }

    /** Esplora provides vin prevouts: our transaction iff every one of its inputs spends from the address. */
    override suspend fun ownTransactions(address: String, txids: Set<String>): Set<String> =
        client.transactions(address)
            .filter { tx -> tx.txid in txids && tx.vin.isNotEmpty() && tx.vin.all { it.prevout?.address == address } }
            .mapTo(LinkedHashSet()) { it.txid }

    override suspend fun historyPage(
        address: String,
        asset: Asset,
        network: Network,
        after: String?,
    ): Pair<List<TxRecord>, String?> {
        val (items, next) = client.transactionsPage(address, after)
        // A failed tip lookup does not fail the page; the records are built with a null tip
        // instead.
        val tip = try {
            client.tipHeight()
        } catch (_: NetworkException) {
            null
        }
        return items.map { esploraRecord(it, address, tip, asset, network) } to next
    }

    override suspend fun confirmations(txid: String): Long {
        val status = client.status(txid)
        val height = status.blockHeight
        // Unconfirmed or height-less transactions report 0 without fetching the tip.
        if (!status.confirmed || height == null) return 0
        val tip = client.tipHeight()
        // The including block counts as one confirmation: tip 105 and height 100 give 6, and max
        // keeps the result at least 1 if the tip lags behind the block.
        return max(1, tip - height + 1)
    }

    @Throws(NetworkException.Http::class, NetworkException.InvalidResponse::class, NetworkException.Rpc::class)
    override suspend fun broadcast(rawHex: String): String = client.broadcast(rawHex)

    /** Recommended fee rates. */
    @Throws(NetworkException::class)
    suspend fun recommendedFees(): BitcoinFeeRates = client.recommendedFees()
}
