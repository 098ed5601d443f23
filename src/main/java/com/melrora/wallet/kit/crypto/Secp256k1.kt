package com.melrora.wallet.kit.crypto

import com.melrora.wallet.kit.encoding.toFixedBytes

import java.math.BigInteger

import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.math.ec.ECAlgorithms
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.math.ec.FixedPointCombMultiplier

/**
 * secp256k1 keys and ECDSA signing, backed by BouncyCastle. Signatures are RFC 6979
 * deterministic, low-s normalized, and carry an explicit recovery id.
 */
internal object Secp256k1 {

    private val params: X9ECParameters = CustomNamedCurves.getByName("secp256k1")
    internal val domain = ECDomainParameters(params.curve, params.g, params.n, params.h)

    /** The secp256k1 group order. */
    val N: BigInteger = params.n

    /**
     * This is the floor of N/2, and any s above it counts as high.
     */
    private val HALF_N: BigInteger = N.shiftRight(1)

    /** True if [key] is a 32-byte big-endian scalar in `[1, N-1]`. */
    fun isValidPrivateKey(key: ByteArray): Boolean {
        if (key.size != 32) return false
        val d = BigInteger(1, key)
        // Zero and values at or above N are not usable scalars, for example 32 bytes of 0xFF.
        return d.signum() > 0 && d < N
    }

    /**
     * Derive the public key from a private key. [compressed] chooses the 33-byte SEC1 form
     * (`0x02`/`0x03` prefix) over the 65-byte uncompressed form (`0x04` prefix).
     */
    fun publicKey(privateKey: ByteArray, compressed: Boolean = true): ByteArray {
        require(isValidPrivateKey(privateKey)) { "invalid private key" }
        val q = FixedPointCombMultiplier()
            .multiply(domain.g, BigInteger(1, privateKey))
            .normalize()
        return q.getEncoded(compressed)
    }

    /** Re-encode a SEC1 public key (any form) to compressed (33) or uncompressed (65) bytes. */
    fun reencode(publicKey: ByteArray, compressed: Boolean): ByteArray =
        domain.curve.decodePoint(publicKey).normalize().getEncoded(compressed)

    /**
     * Sign a 32-byte [digest] with [privateKey] (RFC 6979 deterministic nonce), returning a
     * low-s signature with its recovery id.
     */
    fun sign(digest: ByteArray, privateKey: ByteArray): EcdsaSignature {
        require(digest.size == 32) { "digest must be 32 bytes" }
        require(isValidPrivateKey(privateKey)) { "invalid private key" }

        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(BigInteger(1, privateKey), domain))
        val components = signer.generateSignature(digest)
        var r = components[0]
        var s = components[1]
        // Flipping s to N - s keeps the signature valid and puts s in [1, N/2]. The recovery id is
        // searched afterwards because the flip changes which R parity recovers the key.
        if (s > HALF_N) s = N.subtract(s) // low-s normalization

        // Find the recovery id by testing the four candidates and keeping the one that
        // reproduces the expected uncompressed public key.
        val expected = publicKey(privateKey, compressed = false)
        var recoveryId: Int? = null
        var i = 0
        while (i < 4) {
            val recovered = recoverPublicKey(digest, r, s, i)
            if (recovered != null && recovered.contentEquals(expected)) {
                recoveryId = i
                break
            }
            i++
        }
        // If none of the four candidates reproduced the key, this throws IllegalStateException.
        return EcdsaSignature(r, s, recoveryId ?: error("could not compute recovery id"))
    }

    /** Verify a [signature] over [digest] against a SEC1 [publicKey] (any compression). */
    fun verify(digest: ByteArray, signature: EcdsaSignature, publicKey: ByteArray): Boolean {
        val signer = ECDSASigner()
        // A malformed or off-curve key makes decodePoint throw rather than verify returning false.
        val point = domain.curve.decodePoint(publicKey)
        signer.init(false, ECPublicKeyParameters(point, domain))
        return signer.verifySignature(digest, signature.r, signature.s)
    }

    /**
     * Recover the public key that produced `(r, s)` over [digest] for the given
     * [recoveryId] (`0..3`). Returns the **uncompressed** SEC1 public key, or `null` if the
     * candidate is invalid (e.g. `r + j*N` is off the curve or the recovered key is infinity).
     */
    fun recoverPublicKey(digest: ByteArray, r: BigInteger, s: BigInteger, recoveryId: Int): ByteArray? {
        require(recoveryId in 0..3)
        if (r.signum() <= 0 || s.signum() <= 0 || r >= N || s >= N) return null
        // Candidates 2 and 3 correspond to r + N (only possible when r + N < p).
        val j = BigInteger.valueOf((recoveryId / 2).toLong())
        val x = r.add(N.multiply(j))
        // r + N must still be a field element below p, or no point has that x coordinate.
        if (x >= domain.curve.field.characteristic) return null
        val compressed = (recoveryId and 1) == 1
        // decodePoint throws when no y exists for x, and that becomes a null candidate.
        val rPoint = runCatching { decompress(x, compressed) }.getOrNull() ?: return null
        if (!rPoint.multiply(N).isInfinity) return null // R must have order N

        val e = BigInteger(1, digest)
        val rInv = r.modInverse(N)
        // This is -e mod N. e is the full 256-bit digest value and may exceed N, so mod reduces
        // it.
        val eNeg = BigInteger.ZERO.subtract(e).mod(N)
        // Q = r^-1 * (s*R - e*G)  ==  (r^-1 * s)*R + (r^-1 * -e)*G
        val q = ECAlgorithms.sumOfTwoMultiplies(
            domain.g, rInv.multiply(eNeg).mod(N),
            rPoint, rInv.multiply(s).mod(N),
        )
        if (q.isInfinity) return null
        return q.normalize().getEncoded(false)
    }

    /** Build the curve point with the given [x] and y-parity from a SEC1 compressed encoding. */
    private fun decompress(x: BigInteger, yOdd: Boolean): ECPoint {
        val prefix = if (yOdd) 0x03.toByte() else 0x02.toByte()
        // x is below p, so it fits in 32 bytes.
        val encoded = byteArrayOf(prefix) + x.toFixedBytes(32)
        return domain.curve.decodePoint(encoded)
    }

    /**
     * Add two 32-byte big-endian scalars modulo N. Returns null if the sum is 0.
     */
    internal fun addPrivateKeys(a: ByteArray, b: ByteArray): ByteArray? {
        val sum = BigInteger(1, a).add(BigInteger(1, b)).mod(N)
        // A zero sum is not a valid scalar, so callers get null instead.
        return if (sum.signum() == 0) null else sum.toFixedBytes(32)
    }
}
