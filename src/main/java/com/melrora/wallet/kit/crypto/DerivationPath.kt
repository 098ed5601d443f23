/*
 * Parses and prints BIP-32 paths. Each index is stored as an unsigned value, with hardened ones
 * offset by 2^31. Equality and hashing compare only the index list.
 */
package com.melrora.wallet.kit.crypto

/** A BIP-32 path such as `m/44'/501'/0'/0'`; [indices] are unsigned 32-bit, hardened ones + 2^31. */
class DerivationPath private constructor(val indices: List<Long>) {

    /**
     * Example: indices [2147483692, 0] print as m/44'/0.
     */
    override fun toString(): String =
        "m" + indices.joinToString("") { if (it >= HARDENED) "/${it - HARDENED}'" else "/$it" }

    override fun equals(other: Any?): Boolean = other is DerivationPath && other.indices == indices

    override fun hashCode(): Int = indices.hashCode()

    companion object {
        private const val HARDENED = 0x8000_0000L

        /** Throws IllegalArgumentException on anything but `m` followed by `/n` or `/n'` parts. */
        fun parse(text: String): DerivationPath {
            val parts = text.split('/')
            require(parts[0] == "m") { "a path starts with m" }
            return DerivationPath(
                parts.drop(1).map { part ->
                    val hardened = part.endsWith("'")
                    val digits = part.removeSuffix("'")
                    // At most ten digits keeps toLong from overflowing. Leading zeros pass, so
                    // m/07 parses equal to m/7 and prints as m/7.
                    require(digits.isNotEmpty() && digits.length <= 10 && digits.all { it in '0'..'9' }) { "bad path index" }
                    val index = digits.toLong()
                    // Example: 2147483647 passes, and 2147483648 is rejected whether hardened or
                    // not.
                    require(index < HARDENED) { "path index out of range" }
                    if (hardened) index + HARDENED else index
                },
            )
        }
    }
}
