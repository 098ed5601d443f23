package com.melrora.wallet.kit.crypto

import kotlin.text.Charsets

/**
 * A SLIP-0010 ed25519 extended key: a 32-byte private key plus its 32-byte chain code.
 *
 * Only hardened child derivation is supported — see [deriveChild]'s guard. The public key is
 * computed from the private key ([publicKey]); see [Ed25519].
 */
public class Slip10Key private constructor(key: ByteArray, chainCode: ByteArray) {

    public companion object {
        // The SLIP-0010 master generation HMAC key.
        private val ED25519_SEED: ByteArray = "ed25519 seed".toByteArray(Charsets.US_ASCII)

        /** Build the SLIP-0010 master node from a [seed]. */
        public fun fromSeed(seed: ByteArray): Slip10Key = fromHmac(Hashes.hmacSha512(ED25519_SEED, seed))

        private fun fromHmac(i: ByteArray): Slip10Key {
            val key = i.copyOfRange(0, 32)
            val chainCode = i.copyOfRange(32, 64)
            // The constructor copies key and chainCode before the finally wipes the HMAC output
            // and these temporaries, so the new node keeps its own bytes.
            try {
                return Slip10Key(key, chainCode)
            } finally {
                i.fill(0)
                key.fill(0)
                chainCode.fill(0)
            }
        }
    }

    private val keyBytes = key.copyOf()
    private val chain = chainCode.copyOf()

    /**
     * The ed25519 public key, derived lazily from the private key and cached.
     */
    public val publicKey: ByteArray by lazy { Ed25519.publicKey(keyBytes) }

    /** The raw 32-byte scalar. 🚨 SIGNING-CAPABLE MATERIAL. */
    public val privateKey: ByteArray get() = keyBytes.copyOf()

    /** The chain code. */
    public val chainCode: ByteArray get() = chain.copyOf()

    /**
     * Derive the hardened child at [index] (`0x80000000..0xFFFFFFFF`):
     * `I = HMAC-SHA512(chain, 0x00 ‖ ser256(a) ‖ ser32(i))`; child key = `I_L`, child chain = `I_R`.
     *
     * @throws IllegalArgumentException if [index] is not hardened.
     */
    public fun deriveChild(index: Long): Slip10Key {
        // Indices below 2^31 are rejected rather than derived.
        require(index in 0x8000_0000L..0xFFFF_FFFFL) {
            "ed25519 derivation supports hardened indices only"
        }
        // Byte 0 stays 0x00, bytes 1..32 hold the parent key and bytes 33..36 the big-endian
        // index, so 0x80000001 gives 80 00 00 01.
        val data = ByteArray(37) // 0x00 || parent key || ser32(index)
        System.arraycopy(keyBytes, 0, data, 1, 32)
        data[33] = (index ushr 24).toByte()
        data[34] = (index ushr 16).toByte()
        data[35] = (index ushr 8).toByte()
        data[36] = index.toByte()
        val i = Hashes.hmacSha512(chain, data)
        data.fill(0)
        return fromHmac(i) // wipes `i`
    }

    /** Walk every index of [path] and return the leaf node. */
    public fun derive(path: DerivationPath): Slip10Key {
        // Keep the current node alive while deriving from it, then wipe it — except the receiver.
        var current = this
        for (index in path.indices) {
            val child = current.deriveChild(index.toLong())
            // Intermediate nodes are wiped once their child exists, and the receiver stays intact.
            // With an empty path the receiver itself is returned, so wiping the result wipes it
            // too.
            if (current !== this) current.wipe()
            current = child
        }
        return current
    }

    /**
     * Best-effort in-memory wipe: zeroes the private key and chain code. The cached [publicKey]
     * is NOT zeroed — it is a public value and may not even be materialized. Subsequent
     * derivation returns garbage — call only when done with the key.
     */
    public fun wipe() {
        keyBytes.fill(0)
        chain.fill(0)
    }

    // The key must never appear in a toString() that ends up in a log or assertion message.
    override fun toString(): String = "Slip10Key"
}
