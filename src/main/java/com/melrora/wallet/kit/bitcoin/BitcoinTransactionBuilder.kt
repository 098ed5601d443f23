package com.melrora.wallet.kit.bitcoin

/** Assembles an unsigned [BitcoinTransaction] from a successful coin selection. */
object BitcoinTransactionBuilder {

    /**
     * @param walletScriptPubKey scriptPubKey of the wallet's own address, used for the inputs
     *   and the change output.
     */
    fun build(
        selection: CoinSelectionResult.Success,
        recipient: BitcoinRecipient,
        walletScriptPubKey: ByteArray,
        version: Int = 2,
    ): BitcoinTransaction {
        // Every input records walletScriptPubKey as its spent output's script, along with its
        // value.
        val inputs = selection.selected.map {
            TxInput(it.txid, it.vout, it.value, walletScriptPubKey)
        }
        // The recipient output is always index 0, and change, when present, is index 1.
        val outputs = buildList {
            add(TxOutput(selection.amount, recipient.scriptPubKey))
            if (selection.hasChange) add(TxOutput(selection.change, walletScriptPubKey))
        }
        return BitcoinTransaction(inputs = inputs, outputs = outputs, version = version)
    }
}
