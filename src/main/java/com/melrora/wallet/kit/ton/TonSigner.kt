/*
 * Builds external transfer messages for a wallet, signed or unsigned. sign derives the public key
 * from the private key, computes the source address from the wallet's state init, signs the hash
 * of the signing message, and wraps the signed body in an external message. It returns the message
 * together with its hashes, signature, seqno and expiry so the transfer can be tracked.
 * unsignedForFee puts a zero-filled 64-byte array in the signature slot, so the body keeps the
 * signed layout without needing the private key.
 */
package com.melrora.wallet.kit.ton

import com.melrora.wallet.kit.crypto.Ed25519

object TonSigner {
    fun sign(
        version: TonWalletVersion,
        privateKey: ByteArray,
        seqno: Long,
        validUntil: Long,
        messages: List<TonOutMessage>,
        includeStateInit: Boolean = seqno == 0L,
        walletId: Long = TonWallets.defaultWalletId(version),
    ): SignedTonTransfer {
        val publicKey = Ed25519.publicKey(privateKey)
        val source = TonWallets.address(version, publicKey, walletId)
        val signing = TonMessages.signingMessage(version, walletId, validUntil, seqno, messages)
        val payloadHash = signing.hash
        // The signature covers the cell hash of the signing message, not its raw bits.
        val signature = Ed25519.sign(privateKey, payloadHash)
        val body = TonMessages.signedBody(version, signing, signature)
        // Attaching the state init lets the message deploy the wallet code and data. By default
        // this happens only when seqno is 0.
        val stateInit = if (includeStateInit) {
            TonWallets.stateInit(version, publicKey, walletId)
        } else {
            null
        }
        val externalCell = TonMessages.externalMessage(source, body, stateInit)
        return SignedTonTransfer(
            externalMessage = externalCell,
            signingHash = payloadHash,
            signature = signature,
            body = body,
            messageHash = externalCell.hash,
            normalizedHash = TonMessages.normalizedHash(source, body),
            seqno = seqno,
            validUntil = validUntil,
        )
    }

    fun unsignedForFee(
        version: TonWalletVersion,
        publicKey: ByteArray,
        seqno: Long,
        validUntil: Long,
        messages: List<TonOutMessage>,
        walletId: Long = TonWallets.defaultWalletId(version),
    ): Cell {
        val signing = TonMessages.signingMessage(version, walletId, validUntil, seqno, messages)
        return TonMessages.signedBody(version, signing, ByteArray(64))
    }
}
