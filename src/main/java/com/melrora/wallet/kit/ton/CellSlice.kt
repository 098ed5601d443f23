/*
 * Reads a cell front to back with separate cursors for bits and references, mirroring the
 * builder's encodings. Reading past either end throws IllegalStateException.
 */
package com.melrora.wallet.kit.ton

import java.math.BigInteger

/** Reader for a cell's data bits and references. */
class CellSlice(private val cell: Cell) {
    private var position = 0
    private var refIndex = 0

    val remainingBits: Int get() = cell.bitLength - position
    val remainingRefs: Int get() = cell.refs.size - refIndex

    fun bit(): Boolean {
        check(position < cell.bitLength) { "cell underflow" }
        return cell.bit(position++)
    }

    fun uint(bits: Int): BigInteger {
        // Checks the whole width up front, so a read that is too short consumes no bits.
        check(remainingBits >= bits) { "cell underflow" }
        var value = BigInteger.ZERO
        repeat(bits) { value = value.shiftLeft(1); if (bit()) value = value.setBit(0) }
        return value
    }

    fun int(bits: Int): BigInteger {
        val raw = uint(bits)
        // When the sign bit is set, 2^bits is subtracted, so 8 bits of 255 read as -1.
        return if (bits > 0 && raw.testBit(bits - 1)) raw.subtract(BigInteger.ONE.shiftLeft(bits)) else raw
    }

    fun bytes(count: Int): ByteArray = ByteArray(count) { uint(8).toInt().toByte() }

    fun coins(): BigInteger {
        val size = uint(4).toInt()
        return if (size == 0) BigInteger.ZERO else uint(size * 8)
    }

    /** Reads a `MsgAddress`; returns null for `addr_none`. */
    fun address(): TonAddress? = when (uint(2).toInt()) {
        // Prefix 10 reads one anycast bit that must be 0, then an 8-bit signed workchain and 32
        // hash bytes. Prefix 00 gives null, and 01 or 11 throw.
        0b10 -> {
            check(!bit()) { "anycast addresses are not supported" }
            val workchain = int(8)
            TonAddress(workchain.toInt(), bytes(32))
        }
        0b00 -> null
        else -> throw IllegalStateException("unsupported address")
    }

    fun ref(): Cell {
        check(refIndex < cell.refs.size) { "no reference left" }
        return cell.refs[refIndex++]
    }

    /** Reads all remaining bits as whole bytes. */
    fun remainingBytes(): ByteArray {
        check(remainingBits % 8 == 0) { "not whole bytes" }
        return bytes(remainingBits / 8)
    }
}
