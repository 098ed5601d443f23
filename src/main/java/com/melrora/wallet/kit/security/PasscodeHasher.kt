package com.melrora.wallet.kit.security

import com.melrora.wallet.kit.encoding.constantTimeEquals
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Hashes and verifies the 6-digit numeric passcode with PBKDF2-HMAC-SHA256.
 *
 * A 6-digit passcode has only a million combinations, so unlike a
 * high-entropy password it needs a deliberately slow derivation: at least
 * 210 000 iterations.
 */
class PasscodeHasher(
    val iterations: Int = DEFAULT_ITERATIONS,
    private val random: SecureRandom = SecureRandom(),
) {
    init {
        require(iterations >= MIN_ITERATIONS) {
            "at least $MIN_ITERATIONS iterations are required"
        }
    }

    /** Produces a fresh salt and hash for [passcode]; callers persist the result. */
    fun hash(passcode: CharArray): PasscodeHash {
        require(isValidFormat(passcode)) { "passcode must be $LENGTH digits" }
        // A fresh random salt on every call makes the same passcode produce different records.
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        return PasscodeHash(
            iterations = iterations,
            salt = salt,
            hash = derive(passcode, salt, iterations),
        )
    }

    /**
     * Checks [passcode] against a stored [PasscodeHash] in constant time.
     *
     * The iteration count comes from the stored record, so passcodes hashed
     * under a different configuration keep verifying.
     */
    fun verify(passcode: CharArray, stored: PasscodeHash): Boolean {
        // A malformed passcode fails verification here, whereas hash throws for it.
        if (!isValidFormat(passcode)) return false
        val candidate = derive(passcode, stored.salt, stored.iterations)
        return try {
            candidate.constantTimeEquals(stored.hash)
        } finally {
            // Wiped in finally, so the derived bytes are cleared even if the comparison throws.
            candidate.fill(0)
        }
    }

    companion object {
        /** Minimum acceptable PBKDF2 iteration count. */
        const val MIN_ITERATIONS = 210_000

        /** Iterations used for new hashes. */
        const val DEFAULT_ITERATIONS = 210_000

        /** Passcode length: a 6-digit numeric PIN. */
        const val LENGTH = 6

        const val SALT_BYTES = 16
        private const val KEY_BITS = 256

        /** True when [passcode] is exactly six ASCII digits. */
        fun isValidFormat(passcode: CharArray): Boolean =
            passcode.size == LENGTH && passcode.all { it in '0'..'9' }

        /**
         * Whether [passcode] is trivial enough that it should be rejected when
         * choosing a new passcode: a constant run (000000), a sequential run
         * (123456/654321), an alternating pair (121212), a repeated triple
         * (123123), or one of a few known weak patterns.
         */
        fun isWeak(passcode: CharArray): Boolean {
            // Malformed input counts as weak, so it can never be chosen as a new passcode.
            if (!isValidFormat(passcode)) return true
            val digits = passcode.map { it - '0' }
            // Adjacent differences: 123456 gives [1,1,1,1,1], 654321 gives all -1, and 000000
            // gives all 0.
            val diffs = digits.zipWithNext { a, b -> b - a }
            return diffs.all { it == 0 } ||
                diffs.all { it == 1 } ||
                diffs.all { it == -1 } ||
                (0 until LENGTH).all { digits[it] == digits[it % 2] } ||
                (0 until LENGTH).all { digits[it] == digits[it % 3] } ||
                WEAK_PATTERNS.any { it.toCharArray().contentEquals(passcode) }
        }

        private val WEAK_PATTERNS = listOf("112233", "000111", "159753")

        /** Runs PBKDF2-HMAC-SHA256 over [passcode], clearing the spec afterwards. */
        internal fun derive(passcode: CharArray, salt: ByteArray, iterations: Int): ByteArray {
            val spec = PBEKeySpec(passcode, salt, iterations, KEY_BITS)
            return try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .encoded
            } finally {
                // Clears the spec's own copy of the passcode. The caller's array is not touched.
                spec.clearPassword()
            }
        }
    }
}
