/*
 * Signs a payment by deriving the compressed public key and requiring it to match both
 * SigningPubKey and Account. It signs the payment's signing hash, then re-serializes the fields
 * with the DER signature folded in.
 */
package com.melrora.wallet.kit.xrp

import com.melrora.wallet.kit.crypto.Secp256k1

/** Signs [XrpPayment]s. */
object XrpSigner {
    fun sign(payment: XrpPayment, privateKey: ByteArray): SignedXrpPayment {
        val publicKey = Secp256k1.publicKey(privateKey, compressed = true)
        require(publicKey.contentEquals(payment.signingPublicKey)) { "key does not match SigningPubKey" }
        require(XrpAddress.accountId(publicKey).contentEquals(payment.account)) { "key does not match Account" }
        val digest = payment.signingHash()
        val der = Secp256k1.sign(digest, privateKey).toDer()
        return SignedXrpPayment(payment, der, XrpCodec.serialize(payment.fields(signature = der)))
    }
}
