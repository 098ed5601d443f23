package com.melrora.wallet.kit.security

import java.util.Base64

/**
 * Self-describing PBKDF2-SHA256 passcode verifier.
 *
 * Storage format — `pbkdf2-sha256$<iterations>$<base64 salt>$<base64 hash>`.
 * Salt and hash are copied on the way in and out so callers cannot mutate the stored bytes.
 */
class PasscodeHash(
    val iterations: Int,
    salt: ByteArray,
    hash: ByteArray,
) {

    private val saltBytes: ByteArray = salt.copyOf()
    private val hashBytes: ByteArray = hash.copyOf()

    val salt: ByteArray get() = saltBytes.copyOf()
    val hash: ByteArray get() = hashBytes.copyOf()

    fun encode(): String {
        val encoder = Base64.getEncoder()
        return "$SCHEME$$iterations$" +
            "${encoder.encodeToString(saltBytes)}$${encoder.encodeToString(hashBytes)}"
    }

    /**
     * Salt and hash are left out so printing or logging the verifier never shows them.
     */
    override fun toString(): String = "PasscodeHash(iterations=$iterations)"

    companion object {
        const val SCHEME = "pbkdf2-sha256"

        /** Parses an [encode]d string, or null if it is not a well-formed `pbkdf2-sha256` token. */
        fun decode(encoded: String): PasscodeHash? {
            // The standard Base64 alphabet never contains '$', so a well-formed token splits into
            // exactly four parts.
            val parts = encoded.split('$')
            if (parts.size != 4 || parts[0] != SCHEME) return null
            val iterations = parts[1].toIntOrNull() ?: return null
            // Base64 decoding throws IllegalArgumentException on malformed text; that case becomes
            // null instead of an exception.
            return runCatching {
                PasscodeHash(
                    iterations = iterations,
                    salt = Base64.getDecoder().decode(parts[2]),
                    hash = Base64.getDecoder().decode(parts[3]),
                )
            }.getOrNull()
        }
    }
}
