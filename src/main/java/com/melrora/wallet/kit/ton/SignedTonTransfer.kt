package com.melrora.wallet.kit.ton

import java.util.Base64

/**
 * Only this module can construct instances.
 */
class SignedTonTransfer internal constructor(
    val externalMessage: Cell,
    /** Hash the wallet contract signs. */
    val signingHash: ByteArray,
    val signature: ByteArray,
    val body: Cell,
    /** Hash of the external message. */
    val messageHash: ByteArray,
    /** Locally normalized hash of the message. */
    val normalizedHash: ByteArray,
    val seqno: Long,
    val validUntil: Long,
) {
    /**
     * Serialized anew on every access; nothing is cached.
     */
    val boc: ByteArray get() = Boc.serialize(externalMessage)
    /**
     * Standard Base64 alphabet with padding, not URL-safe.
     */
    val bocBase64: String get() = Base64.getEncoder().encodeToString(boc)

    /** Never prints the BOC or signature. */
    override fun toString(): String = "SignedTonTransfer"
}
