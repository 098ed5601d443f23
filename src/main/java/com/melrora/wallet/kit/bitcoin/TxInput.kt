package com.melrora.wallet.kit.bitcoin

import java.math.BigInteger

/** One input being spent: the outpoint with its value and script. */
class TxInput(
    val txid: String,
    val vout: Int,
    /** Value of the spent outpoint. */
    val value: BigInteger,
    /** scriptPubKey of the spent outpoint. */
    val scriptPubKey: ByteArray,
    val sequence: Long = BitcoinTransaction.SEQUENCE_RBF,
)
