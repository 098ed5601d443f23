package com.melrora.wallet.kit.service

import java.math.BigInteger

/** An unspent output: coordinates, value, and whether it is confirmed. */
class UtxoCoin(val txid: String, val vout: Int, val value: BigInteger, val confirmed: Boolean)
