/*
 * Signs and verifies Ed25519 messages through BouncyCastle, and separately tests with arithmetic
 * modulo p = 2^255 − 19 whether an encoded y value has a matching x. publicKey and sign throw on a
 * key that is not 32 bytes, while verify turns bad sizes and rejected keys into false. isOnCurve
 * relies only on the private constants P, D, EULER and Y_MASK.
 */
package com.melrora.wallet.kit.crypto

import java.math.BigInteger

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Ed25519 signing and verification on top of BouncyCastle, plus a check
 * that a 32-byte encoded y coordinate decodes to a curve point.
 */
internal object Ed25519 {
    const val KEY_SIZE = 32
    const val SIGNATURE_SIZE = 64

    /** Derive the public key from a 32-byte seed. */
    fun publicKey(privateKey: ByteArray): ByteArray {
        // Offset 0 means the seed is read from bytes 0 to 31 of the array.
        require(privateKey.size == KEY_SIZE) { "ed25519 private key must be 32 bytes" }
        return Ed25519PrivateKeyParameters(privateKey, 0).generatePublicKey().encoded
    }

    fun sign(privateKey: ByteArray, message: ByteArray): ByteArray {
        require(privateKey.size == KEY_SIZE) { "ed25519 private key must be 32 bytes" }
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(privateKey, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        // Wrong lengths give false instead of throwing, so callers always get a plain boolean.
        if (publicKey.size != KEY_SIZE || signature.size != SIGNATURE_SIZE) return false
        return try {
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
            verifier.update(message, 0, message.size)
            verifier.verifySignature(signature)
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
    /**
     * D is −121665/121666 mod P, the curve constant d.
     */
    private val D: BigInteger = BigInteger.valueOf(-121665)
        .multiply(BigInteger.valueOf(121666).modInverse(P))
        .mod(P)
    /**
     * EULER is (P − 1)/2; by Euler's criterion a nonzero value raised to it gives 1 exactly when
     * it is a square mod P.
     */
    private val EULER: BigInteger = P.subtract(BigInteger.ONE).shiftRight(1)

    /** True iff the 32-byte little-endian y encoding decodes to a curve point. */
    fun isOnCurve(point: ByteArray): Boolean {
        require(point.size == KEY_SIZE) { "point must be 32 bytes" }
        // The encoding is little-endian, so bytes are reversed for BigInteger; the mask drops bit
        // 255, the x sign bit.
        val y = BigInteger(1, point.reversedArray()).and(Y_MASK).mod(P)
        val y2 = y.multiply(y).mod(P)
        val u = y2.subtract(BigInteger.ONE).mod(P)
        val v = D.multiply(y2).add(BigInteger.ONE).mod(P)
        // From −x² + y² = 1 + d·x²·y², x² = (y² − 1)/(d·y² + 1), dividing by multiplying with
        // v^(P−2). For y = 1, u = 0 and x² = 0.
        val x2 = u.multiply(v.modPow(P.subtract(BigInteger.TWO), P)).mod(P)
        // x² = 0 is accepted directly because x = 0 is a valid coordinate; any other x² must be a
        // square.
        return x2.signum() == 0 || x2.modPow(EULER, P) == BigInteger.ONE
    }

    private val Y_MASK: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.ONE)
}
