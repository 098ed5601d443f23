package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.bitcoin.TxOutput
import com.melrora.wallet.kit.bitcoin.Utxo
import java.math.BigInteger

/** The original transaction a Bitcoin replacement spends from. */
class BitcoinOriginal(
    val txid: String,
    val inputs: List<Utxo>,
    val outputs: List<TxOutput>,
    val fee: BigInteger,
    val vsize: Int
)
