/*
 * Gathers the chain-specific material a prepared transaction carries into one sealed type, one
 * variant per transaction shape. Because the interface is sealed, an exhaustive when over it stops
 * compiling until each new variant is handled.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.bitcoin.BitcoinTransaction
import com.melrora.wallet.kit.crypto.DerivationPath
import com.melrora.wallet.kit.ethereum.Eip1559Transaction
import com.melrora.wallet.kit.ethereum.LegacyTransaction
import com.melrora.wallet.kit.net.SolanaBlockhash
import com.melrora.wallet.kit.net.TronNodeTransaction
import com.melrora.wallet.kit.solana.SolanaInstruction
import com.melrora.wallet.kit.ton.TonOutMessage
import com.melrora.wallet.kit.tron.TronIntent
import com.melrora.wallet.kit.xrp.XrpPayment

internal sealed interface PreparedPayload {
    class Evm(val tx: Eip1559Transaction) : PreparedPayload
    class EvmLegacy(val tx: LegacyTransaction) : PreparedPayload
    class Bitcoin(val tx: BitcoinTransaction) : PreparedPayload
    /**
     * Carries the same BitcoinTransaction as Bitcoin, plus an apiIndex.
     */
    class Utxo(val tx: BitcoinTransaction, val apiIndex: Int) : PreparedPayload
    /**
     * blockhash defaults to null, so a Solana payload can be built without one.
     */
    class Solana(
        val instructions: List<SolanaInstruction>,
        val feePayer: ByteArray,
        val path: DerivationPath,
        val endpoint: String,
        val blockhash: SolanaBlockhash? = null,
    ) : PreparedPayload
    class Tron(val node: TronNodeTransaction, val intent: TronIntent) : PreparedPayload
    class Ton(
        val messages: List<TonOutMessage>,
        val seqno: Long,
        val deploy: Boolean,
        val publicKey: ByteArray,
        val apiIndex: Int,
        val jettonMaster: String?,
    ) : PreparedPayload
    class Xrp(val payment: XrpPayment, val endpoint: String, val minLedger: Long) : PreparedPayload
    /**
     * A fieldless singleton that carries no chain material.
     */
    data object Fake : PreparedPayload
}
