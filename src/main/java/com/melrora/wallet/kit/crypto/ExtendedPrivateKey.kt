/*
 * Holds a secp256k1 secret and chain code and derives BIP-32 child keys from them with
 * HMAC-SHA512, serializing to Base58Check xprv/xpub strings. fromSeed builds the master key, and
 * derive walks a path through deriveChild, wiping each intermediate key. The constructor copies
 * its arrays and the getters return copies, so wipe zeroes only this instance's internal secrets.
 */
package com.melrora.wallet.kit.crypto

import com.melrora.wallet.kit.encoding.Base58Check

import java.nio.ByteBuffer

/**
 * A BIP-32 extended secp256k1 private key (xprv/xpub).
 * Derivation returns new instances. Held secrets can be [wipe]d.
 */
class ExtendedPrivateKey(
    privateKey: ByteArray,
    chainCode: ByteArray,
    val depth: Int,
    val parentFingerprint: ByteArray,
    val childNumber: Long,
) {
    private val key: ByteArray = privateKey.copyOf()
    private val chain: ByteArray = chainCode.copyOf()

    /** Copy of the raw 32-byte secret key. */
    val privateKey: ByteArray get() = key.copyOf()

    val chainCode: ByteArray get() = chain.copyOf()

    /**
     * Compressed 33-byte key, computed on first access and then cached.
     */
    val publicKey: ByteArray by lazy { Secp256k1.publicKey(key, true) }

    /**
     * Children store this 4-byte HASH160 prefix as their parentFingerprint.
     */
    val fingerprint: ByteArray get() = Hashes.hash160(publicKey).copyOfRange(0, 4)

    fun derive(path: DerivationPath): ExtendedPrivateKey {
        var current = this
        for (index in path.indices) {
            val next = current.deriveChild(index.toLong())
            // Intermediate keys are zeroed once their child exists; the starting key and the
            // returned key are kept, and an empty path returns this.
            if (current !== this) current.wipe()
            current = next
        }
        return current
    }

    fun deriveChild(index: Long): ExtendedPrivateKey {
        // Child indices are unsigned 32-bit values, 0 to 2^32 − 1.
        require(index in 0L..0xFFFFFFFFL) { "index out of range" }
        // Hardened indices hash the private key, normal ones the public key.
        val data = if (index >= 0x80000000L) {
            ByteArray(1) + key + ser32(index)
        } else {
            publicKey + ser32(index)
        }
        val i = Hashes.hmacSha512(chain, data)
        data.fill(0)
        val il = i.copyOfRange(0, 32)
        val ir = i.copyOfRange(32, 64)
        i.fill(0)
        return try {
            // IL must be a valid scalar, and a null sum fails the same way; BIP-32 callers skip to
            // the next index.
            require(Secp256k1.isValidPrivateKey(il)) { "invalid child key; use the next index" }
            val childKey = Secp256k1.addPrivateKeys(il, key)
                ?: throw IllegalArgumentException("invalid child key; use the next index")
            val child = ExtendedPrivateKey(childKey, ir, depth + 1, fingerprint, index)
            // The constructor copied childKey, so this temporary can be zeroed.
            childKey.fill(0)
            child
        } finally {
            il.fill(0)
            ir.fill(0)
        }
    }

    /**
     * The 0x00 prefix pads the 32-byte secret to 33 bytes, matching the public key length.
     */
    fun xprv(): String = serialize(XPRV_VERSION, ByteArray(1) + key)

    fun xpub(): String = serialize(XPUB_VERSION, publicKey)

    fun wipe() {
        key.fill(0)
        chain.fill(0)
    }

    override fun toString(): String = "ExtendedPrivateKey(depth=$depth)"

    private fun serialize(version: Int, keyData: ByteArray): String {
        // 78 bytes = 4 version + 1 depth + 4 fingerprint + 4 child number + 32 chain code + 33 key
        // data.
        val buffer = ByteBuffer.allocate(78)
        buffer.putInt(version)
        buffer.put(depth.toByte())
        buffer.put(parentFingerprint)
        buffer.put(ser32(childNumber))
        buffer.put(chain)
        buffer.put(keyData)
        return Base58Check.encode(buffer.array())
    }

    companion object {
        private const val XPRV_VERSION = 0x0488ADE4
        private const val XPUB_VERSION = 0x0488B21E
        private val MASTER_KEY = "Bitcoin seed".toByteArray(Charsets.US_ASCII)

        fun fromSeed(seed: ByteArray): ExtendedPrivateKey {
            // 16 to 64 bytes, 128 to 512 bits.
            require(seed.size in 16..64) { "seed must be 128-512 bits" }
            val i = Hashes.hmacSha512(MASTER_KEY, seed)
            val il = i.copyOfRange(0, 32)
            val ir = i.copyOfRange(32, 64)
            i.fill(0)
            return try {
                require(Secp256k1.isValidPrivateKey(il)) { "invalid master key" }
                // Master keys have depth 0, a zero parent fingerprint and child number 0.
                ExtendedPrivateKey(il, ir, 0, ByteArray(4), 0L)
            } finally {
                il.fill(0)
                ir.fill(0)
            }
        }

        /**
         * Writes the low 32 bits big-endian, so 0x80000001 becomes 80 00 00 01.
         */
        private fun ser32(value: Long): ByteArray =
            byteArrayOf(
                (value ushr 24).toByte(),
                (value ushr 16).toByte(),
                (value ushr 8).toByte(),
                value.toByte(),
            )
    }
}
