package com.melrora.wallet.kit.encoding

import java.math.BigInteger
import java.security.MessageDigest

/** Base16 text ↔ bytes. Output is lowercase; input may use either case. */
object Hex {
    private val DIGITS = "0123456789abcdef".toCharArray()

    /** Throws IllegalArgumentException on odd length or a non-hex digit; [strip0x] drops a leading "0x". */
    fun decode(hex: String, strip0x: Boolean = false): ByteArray {
        val body = if (strip0x && hex.startsWith("0x")) hex.substring(2) else hex
        require(body.length % 2 == 0) { "odd hex length" }
        return ByteArray(body.length / 2) { (nibble(body[2 * it]) shl 4 or nibble(body[2 * it + 1])).toByte() }
    }

    /** Even length and only hex digits of either case. */
    fun isValid(hex: String): Boolean = hex.length % 2 == 0 && hex.all { nibbleOrNull(it) != null }

    /** Char-array form for secret material where a [String] can't be wiped from the heap. */
    fun encodeToChars(bytes: ByteArray): CharArray = CharArray(bytes.size * 2) {
        val b = bytes[it / 2].toInt()
        DIGITS[if (it % 2 == 0) (b shr 4) and 15 else b and 15]
    }

    private fun nibbleOrNull(c: Char): Int? = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> null
    }

    private fun nibble(c: Char): Int = nibbleOrNull(c) ?: throw IllegalArgumentException("not a hex digit")
}

/** Lowercase hex, no prefix. */
fun ByteArray.toHex(): String = String(Hex.encodeToChars(this))

fun hexToBytes(hex: String): ByteArray = Hex.decode(hex)

/** Unsigned big-endian, left-padded to [size]; throws if the value does not fit. */
fun BigInteger.toFixedBytes(size: Int): ByteArray {
    val bytes = toMinimalBytes()
    require(bytes.size <= size) { "value does not fit in $size bytes" }
    return ByteArray(size - bytes.size) + bytes
}

/** Unsigned big-endian without leading zeros; zero gives an empty array. */
fun BigInteger.toMinimalBytes(): ByteArray {
    require(signum() >= 0) { "negative value" }
    val raw = toByteArray()
    // toByteArray adds a sign byte 0x00 when the top bit is set, and gives [0] for zero.
    return if (raw[0] == 0.toByte()) raw.copyOfRange(1, raw.size) else raw
}

fun ByteArray.reversedCopy(): ByteArray = reversedArray()

/** Comparison whose time does not depend on where the contents differ. */
fun ByteArray.constantTimeEquals(other: ByteArray): Boolean = MessageDigest.isEqual(this, other)
