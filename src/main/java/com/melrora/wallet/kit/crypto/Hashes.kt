/*
 * Exposes BouncyCastle hashes, HMAC and PBKDF2 as functions that take byte arrays and return new
 * byte arrays. Each call builds its own Digest or HMac, so no digest state carries over between
 * calls. sha256d, hash160 and sha512Half combine or cut the basic digests, and the HMAC and PBKDF2
 * variants differ only in the digest passed to the shared private helpers.
 */
package com.melrora.wallet.kit.crypto

import org.bouncycastle.crypto.Digest
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.digests.RIPEMD160Digest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter

/**
 * The hash primitives the chain protocols need. Keccak-256 here is
 * the original Keccak padding (Ethereum), NOT the NIST SHA-3 final.
 */
internal object Hashes {

    fun sha256(data: ByteArray): ByteArray = digest(SHA256Digest(), data)

    /**
     * Output is 32 bytes: SHA-256 applied to the SHA-256 of the input.
     */
    fun sha256d(data: ByteArray): ByteArray = sha256(sha256(data))

    fun sha512(data: ByteArray): ByteArray = digest(SHA512Digest(), data)

    /** First half of SHA-512. */
    fun sha512Half(data: ByteArray): ByteArray = sha512(data).copyOfRange(0, 32)

    fun keccak256(data: ByteArray): ByteArray = digest(KeccakDigest(256), data)

    fun ripemd160(data: ByteArray): ByteArray = digest(RIPEMD160Digest(), data)

    /**
     * Output is 20 bytes: RIPEMD-160 of the 32-byte SHA-256.
     */
    fun hash160(data: ByteArray): ByteArray = ripemd160(sha256(data))

    fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray =
        hmac(SHA512Digest(), key, data)

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        hmac(SHA256Digest(), key, data)

    fun pbkdf2HmacSha512(
        password: ByteArray,
        salt: ByteArray,
        iterations: Int,
        keyLength: Int,
    ): ByteArray = pbkdf2(SHA512Digest(), password, salt, iterations, keyLength)

    fun pbkdf2HmacSha256(
        password: ByteArray,
        salt: ByteArray,
        iterations: Int,
        keyLength: Int,
    ): ByteArray = pbkdf2(SHA256Digest(), password, salt, iterations, keyLength)

    private fun digest(digest: Digest, data: ByteArray): ByteArray {
        digest.update(data, 0, data.size)
        // Output length comes from the digest: 32 bytes for SHA-256, 64 for SHA-512, 32 for
        // Keccak-256 and 20 for RIPEMD-160.
        val out = ByteArray(digest.digestSize)
        digest.doFinal(out, 0)
        return out
    }

    private fun hmac(digest: Digest, key: ByteArray, data: ByteArray): ByteArray {
        val mac = HMac(digest)
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        // The MAC length equals the digest output, 64 bytes for SHA-512.
        val out = ByteArray(mac.macSize)
        mac.doFinal(out, 0)
        return out
    }

    private fun pbkdf2(
        digest: Digest,
        password: ByteArray,
        salt: ByteArray,
        iterations: Int,
        keyLength: Int,
    ): ByteArray {
        // Zero or negative iterations or length throw IllegalArgumentException.
        require(iterations > 0 && keyLength > 0)
        val generator = PKCS5S2ParametersGenerator(digest)
        generator.init(password, salt, iterations)
        // BouncyCastle takes the length in bits, hence ×8: 64 bytes become 512 bits.
        return (generator.generateDerivedParameters(keyLength * 8) as KeyParameter).key
    }
}
