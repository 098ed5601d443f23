/*
 * Bundles a signed payment, its signature and serialized blob; the hash is recomputed from the
 * blob on every read.
 */
package com.melrora.wallet.kit.xrp

import com.melrora.wallet.kit.encoding.toHex

class SignedXrpPayment internal constructor(
    val payment: XrpPayment,
    val signature: ByteArray,
    val txBlob: ByteArray,
) {
    /** 64-char hex transaction hash */
    val hash: String get() = XrpCodec.transactionHash(txBlob).toHex()

    override fun toString(): String = "SignedXrpPayment"
}
