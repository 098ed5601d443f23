package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.net.EthereumRpcClient
import com.melrora.wallet.kit.net.NetworkException

class EvmAdapter(
    private val rpc: EthereumRpcClient,
) : ChainAdapter {

    // A transaction is final once its receipt's block is at or below the chain's finalized block;
    // without a mined receipt it is still finalizing.
    override suspend fun finality(record: TxRecord, account: Account): TxFinality = try {
        val receipt = rpc.getTransactionReceipt(record.hash)
        // A missing receipt or block number returns early, so the finalized block is never
        // requested.
        val block = receipt?.blockNumber ?: return TxFinality.Finalizing(network.finalitySeconds)
        val finalized = rpc.finalizedBlockNumber()
        if (block <= finalized) TxFinality.Final() else TxFinality.Finalizing(network.finalitySeconds)
    } catch (e: NetworkException) {
        // Network failures from either RPC call surface as WalletException, keeping the original
        // exception as cause.
        throw WalletException(e.toWalletError(), e)
    }
}
