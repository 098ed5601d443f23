package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.bitcoin.Utxo
import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.net.NetworkException

/**
 * Coins worth spending: every confirmed one, plus the unconfirmed ones whose
 * transaction belongs to this account. Other unconfirmed coins stay out.
 */
suspend fun UtxoBackend.spendableOf(account: Account): List<Utxo> {
    val coins = coins(account.address)
    val own = try {
        val pending = coins.filterNot { it.confirmed }.map { it.txid }.toSet()
        // Skip the network lookup when every coin is confirmed. An empty set then admits confirmed
        // coins only.
        if (pending.isEmpty()) emptySet() else ownTransactions(account.address, pending)
    } catch (_: NetworkException) {
        // Without the lookup, fall back to confirmed coins only.
        emptySet()
    }
    // Order is kept. Only the outpoint and value carry over, and the confirmed flag is dropped.
    return coins
        .filter { it.confirmed || it.txid in own }
        .map { Utxo(it.txid, it.vout, it.value) }
}
