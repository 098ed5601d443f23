package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaRpcClient

class SolanaAdapter(
    private val client: SolanaRpcClient,
) : ChainAdapter {

    private suspend fun tokenBalances(owner: String, tokens: List<Asset>): Map<Asset, BalanceReading> {
        val atas = tokens.associateWith { ata(owner, it) }
        return try {
            val programs = atas.values.map { it.second }.toSet()
            // Lists once per distinct token program, not per token, then keys accounts by address
            // so each token can find its derived address.
            val all = programs.flatMap { programId -> client.tokenAccountsByOwner(owner, programId) }
                .associateBy { it.address }
            atas.mapValues { (_, pair) ->
                tokenBalancesReading(all[pair.first]?.account)
            }
        } catch (e: NetworkException) {
            // Listing token accounts failed: read the associated token accounts directly.
            val keys = atas.values.map { pair -> pair.first }
            val accounts = client.read { client.multipleAccountsAt(it, keys) }
            // Pairs tokens with accounts by position, so the accounts must come back in the order
            // of keys; zip drops any tokens past a shorter result.
            atas.keys.zip(accounts).associate { (token, info) ->
                token to tokenBalancesReading(info)
            }
        }
    }
}
