/*
 * Gives each chain family its own variant of one sealed type, which SignedTransaction keeps as its
 * payload; a variant holds the signed data plus any endpoint, API index or ledger bound recorded
 * with it.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.bitcoin.BitcoinTransaction
import com.melrora.wallet.kit.ethereum.SignedEthereumTransaction
import com.melrora.wallet.kit.solana.SignedSolanaTransaction
import com.melrora.wallet.kit.ton.SignedTonTransfer
import com.melrora.wallet.kit.xrp.SignedXrpPayment
import kotlinx.serialization.json.JsonObject

internal sealed interface SignedPayload {
    class Evm(val signed: SignedEthereumTransaction) : SignedPayload

    class Bitcoin(val tx: BitcoinTransaction) : SignedPayload

    class Tron(val broadcastBody: JsonObject) : SignedPayload

    class Solana(
        val tx: SignedSolanaTransaction,
        val endpoint: String,
        val lastValidBlockHeight: Long,
    ) : SignedPayload

    /**
     * Same transaction type as Bitcoin, plus an API index.
     */
    class Utxo(
        val tx: BitcoinTransaction,
        val apiIndex: Int,
    ) : SignedPayload

    class Xrp(
        val signed: SignedXrpPayment,
        val endpoint: String,
        val minLedger: Long,
    ) : SignedPayload

    class Ton(
        val signed: SignedTonTransfer,
        val apiIndex: Int,
        val jettonMaster: String?,
    ) : SignedPayload

    /**
     * Holds no data, so one shared instance serves every use.
     */
    data object Fake : SignedPayload
}
