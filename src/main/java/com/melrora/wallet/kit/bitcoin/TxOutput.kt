/*
 * Holds one transaction output: the value paid and its scriptPubKey.
 */
package com.melrora.wallet.kit.bitcoin

import java.math.BigInteger

class TxOutput(val value: BigInteger, val scriptPubKey: ByteArray)
