/*
 * Models a Base58Check decode outcome: Valid holds the payload bytes, and Invalid names why
 * decoding failed.
 */
package com.melrora.wallet.kit.encoding

/** Outcome of a Base58Check decode — decoding never throws. */
sealed interface Base58CheckResult {
    data class Valid(val payload: ByteArray) : Base58CheckResult {
        /**
         * Compares payload contents because ByteArray equality is by identity, and hashCode below
         * agrees with this.
         */
        override fun equals(other: Any?): Boolean =
            other is Valid && payload.contentEquals(other.payload)

        override fun hashCode(): Int = payload.contentHashCode()
        override fun toString(): String = "Valid(payload=${payload.contentToString()})"
    }

    data class Invalid(val error: Base58CheckError) : Base58CheckResult
}
