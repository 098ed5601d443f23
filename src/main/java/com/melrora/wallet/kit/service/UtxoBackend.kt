package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.UtxoApiKind
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

/**
 * The operations every UTXO data source provides.
 */
interface UtxoBackend {
    val baseUrl: String
    val kind: UtxoApiKind
    /**
     * In base units, as balanceOf documents for callers.
     */
    suspend fun balance(address: String): BigInteger
    /**
     * Returns unconfirmed coins too. spendableOf relies on each coin's confirmed flag to choose
     * which to spend.
     */
    suspend fun coins(address: String): List<UtxoCoin>

    /**
     * The page of history after the [after] cursor, plus the cursor for the
     * next page.
     */
    suspend fun historyPage(address: String, asset: Asset, network: Network, after: String?): Pair<List<TxRecord>, String?>

    /** Confirmation depth of [txid]. */
    suspend fun confirmations(txid: String): Long

    /**
     * The subset of [txids] that are this account's own transactions. Lets
     * [spendableOf] treat such unconfirmed coins as spendable.
     */
    suspend fun ownTransactions(address: String, txids: Set<String>): Set<String>

    /** Broadcasts a signed tx; returns the txid. */
    @Throws(NetworkException.Http::class, NetworkException.InvalidResponse::class, NetworkException.Rpc::class)
    suspend fun broadcast(rawHex: String): String
}
