package com.melrora.wallet.kit.solana

/**
 * A transfer recipient key and whether it lies on the ed25519 curve.
 */
class SolanaRecipient(
    /** The recipient's public key. */
    val publicKey: ByteArray,
    /** Whether the key is on the ed25519 curve. */
    val onCurve: Boolean,
) {
    /**
     * Compares key bytes, not array identity, so separately built equal keys match.
     */
    override fun equals(other: Any?): Boolean =
        other is SolanaRecipient && publicKey.contentEquals(other.publicKey) && onCurve == other.onCurve

    override fun hashCode(): Int = 31 * publicKey.contentHashCode() + onCurve.hashCode()

    /**
     * The key bytes are left out of the text form.
     */
    override fun toString(): String = "SolanaRecipient(onCurve=$onCurve)"
}
