/*
 * Accumulates up to 1023 bits, most significant first, in a fixed buffer, plus up to four
 * references, and build turns them into a Cell. Every value writer ends in bit and every reference
 * goes through ref, so the length and reference limits are checked in just those two places.
 */
package com.melrora.wallet.kit.ton

import java.math.BigInteger

/**
 * Writer for cell data bits and references.
 */
class CellBuilder {
    /**
     * 128 bytes, enough to hold 1023 bits.
     */
    private val data = ByteArray(Cell.MAX_BITS / 8 + 1)
    private var length = 0
    private val refs = mutableListOf<Cell>()

    val bitLength: Int get() = length
    val remainingBits: Int get() = Cell.MAX_BITS - length

    fun bit(value: Boolean): CellBuilder {
        require(length < Cell.MAX_BITS) { "cell overflow" }
        if (value) data[length / 8] = (data[length / 8].toInt() or (1 shl (7 - length % 8))).toByte()
        length++
        return this
    }

    /** Writes a `0`/`1` string as bits. */
    fun bits(text: String): CellBuilder {
        for (c in text) bit(c == '1')
        return this
    }

    fun uint(value: BigInteger, bits: Int): CellBuilder {
        require(value.signum() >= 0 && value.bitLength() <= bits) { "uint out of range" }
        for (i in bits - 1 downTo 0) bit(value.testBit(i))
        return this
    }

    fun uint(value: Long, bits: Int): CellBuilder = uint(BigInteger.valueOf(value), bits)

    fun int(value: Long, bits: Int): CellBuilder {
        val big = BigInteger.valueOf(value)
        val range = BigInteger.ONE.shiftLeft(bits - 1)
        require(big >= range.negate() && big < range) { "int out of range" }
        // Two's complement by reduction modulo 2^bits: -1 in 8 bits becomes 255 and is written as
        // eight ones.
        uint(big.mod(BigInteger.ONE.shiftLeft(bits)), bits)
        return this
    }

    fun bytes(value: ByteArray): CellBuilder {
        value.forEach { uint(it.toInt().and(0xFF).toLong(), 8) }
        return this
    }

    /** Writes `coins`: a 4-bit byte length followed by that many big-endian bytes. */
    fun coins(value: BigInteger): CellBuilder {
        require(value.signum() >= 0) { "negative coins" }
        // Byte count of the value: 1000 needs 10 bits, so size 2 is written as 0010 followed by 16
        // bits, while zero writes only four zero bits.
        val size = (value.bitLength() + 7) / 8
        require(size <= 15) { "coins out of range" }
        uint(size.toLong(), 4)
        if (size > 0) uint(value, size * 8)
        return this
    }

    /** Writes a `MsgAddress`: `addr_std` (prefix 100) or `addr_none` (prefix 00). */
    fun address(address: TonAddress?): CellBuilder {
        if (address == null) {
            bits("00")
        } else {
            bits("100") // addr_std tag, then no anycast
            int(address.workchain.toLong(), 8)
            // With a 32-byte hash the address takes 3 + 8 + 256 = 267 bits.
            bytes(address.hash)
        }
        return this
    }

    fun ref(cell: Cell): CellBuilder {
        require(refs.size < Cell.MAX_REFS) { "too many references" }
        refs.add(cell)
        return this
    }

    /** Writes another cell inline: its data bits followed by its references. */
    fun append(cell: Cell): CellBuilder {
        // Copies bit by bit, so the length and reference limits apply to the appended content as
        // well.
        for (i in 0 until cell.bitLength) bit(cell.bit(i))
        cell.refs.forEach { ref(it) }
        return this
    }

    /**
     * Copies the used bytes and the reference list, so later writes to this builder do not change
     * the built cell.
     */
    fun build(): Cell = Cell(data.copyOf((length + 7) / 8), length, refs.toList())
}
