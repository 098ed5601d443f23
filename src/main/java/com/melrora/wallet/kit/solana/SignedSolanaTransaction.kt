package com.melrora.wallet.kit.solana

import com.melrora.wallet.kit.crypto.Ed25519
import com.melrora.wallet.kit.encoding.Base58
import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * A signed Solana transaction. The transaction id is the fee payer's
 * signature.
 */
class SignedSolanaTransaction internal constructor(
    /** The serialized message that was signed. */
    val message: ByteArray,
    val signatures: List<ByteArray>,
) {
    /** Full wire bytes: signature count, signatures, message. */
    fun serialize(): ByteArray {
        val out = ByteArrayOutputStream()
        // The count prefix tracks signatures.size; sign() and unsigned() both make that match the
        // message's signer count.
        out.write(CompactU16.encode(signatures.size))
        signatures.forEach { out.write(it) }
        out.write(message)
        return out.toByteArray()
    }

    fun base64(): String = Base64.getEncoder().encodeToString(serialize())

    /**
     * Throws when signatures is empty. For unsigned() this is the base58 form of a zeroed
     * placeholder.
     */
    val id: String get() = Base58.encode(signatures.first())

    override fun toString(): String = "SignedSolanaTransaction"

    companion object {
        internal fun sign(message: SolanaMessage, privateKey: ByteArray): SignedSolanaTransaction {
            require(message.signerCount == 1) { "one signer expected" }
            val bytes = message.serialize()
            // Signature slot 0 pairs with accountKeys[0], the fee payer, so a different key would
            // sign bytes that fail to verify against it.
            require(Ed25519.publicKey(privateKey).contentEquals(message.accountKeys[0])) {
                "the key does not match the fee payer"
            }
            return SignedSolanaTransaction(bytes, listOf(Ed25519.sign(privateKey, bytes)))
        }

        /** A message with one zeroed signature per signer. */
        internal fun unsigned(message: SolanaMessage): SignedSolanaTransaction {
            val bytes = message.serialize()
            val signerCount = message.signerCount
            // Zeroed 64-byte slots keep the serialized length the same as a signed transaction
            // with this signer count.
            return SignedSolanaTransaction(bytes, List(signerCount) { ByteArray(64) })
        }
    }
}
