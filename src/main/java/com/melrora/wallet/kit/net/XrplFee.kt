package com.melrora.wallet.kit.net

import java.math.BigInteger

/**
 * Fee values reported by an XRPL node: [baseFee] and [openLedgerFee].
 */
data class XrplFee(val baseFee: BigInteger, val openLedgerFee: BigInteger)
