/*
 * Identifies one unspent outpoint by txid and vout, with its value.
 */
package com.melrora.wallet.kit.bitcoin

import java.math.BigInteger

data class Utxo(
    val txid: String,

    val vout: Int,

    val value: BigInteger,
)
