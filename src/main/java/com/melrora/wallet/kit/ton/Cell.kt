/*
 * Holds up to 1023 data bits and up to four child cells. Unused bits in the last byte are zeroed,
 * so equal content always gives equal bytes. The representation is two descriptor bytes, then the
 * data with a trailing marker bit, then each child's depth as two big-endian bytes, then each
 * child's hash. Its SHA-256 is the hash that equals and hashCode compare, and depth and hash are
 * computed lazily by recursing through the children.
 */
package com.melrora.wallet.kit.ton

import com.melrora.wallet.kit.crypto.Hashes

/**
 * A TON cell: an immutable tree node with up to 1023 data bits and up to 4
 * references.
 */
class Cell(data: ByteArray, val bitLength: Int, val refs: List<Cell> = emptyList()) {
    /**
     * Keeps only the bytes that bitLength needs, and copyOf zero-fills when data is shorter.
     */
    private val bytes: ByteArray = data.copyOf((bitLength + 7) / 8)

    init {
        require(bitLength in 0..MAX_BITS) { "cell overflow" }
        require(refs.size <= MAX_REFS) { "too many references" }
        if (bitLength % 8 != 0) {
            val last = bytes.size - 1
            // Clears the unused low bits: for bitLength 10 it masks with 0xFF shl 6, keeping only
            // the top two bits of the second byte.
            bytes[last] = (bytes[last].toInt() and (0xFF shl (8 - bitLength % 8))).toByte()
        }
    }

    fun getDataBytes(): ByteArray = bytes.copyOf()

    fun bit(index: Int): Boolean {
        require(index in 0 until bitLength)
        return (bytes[index / 8].toInt() shr (7 - index % 8)) and 1 == 1
    }

    val depth: Int by lazy { if (refs.isEmpty()) 0 else 1 + refs.maxOf { it.depth } }

    fun descriptors(): ByteArray = byteArrayOf(
        refs.size.toByte(),
        ((bitLength + 7) / 8 + bitLength / 8).toByte()
    )

    fun paddedData(): ByteArray {
        val out = bytes.copyOf()
        if (bitLength % 8 != 0) {
            val last = out.size - 1
            // Sets a single 1 right after the last data bit, so for 10 bits it ORs 0x20 into the
            // second byte.
            out[last] = (out[last].toInt() or (1 shl (7 - bitLength % 8))).toByte()
        }
        return out
    }

    fun representation(): ByteArray {
        var out = descriptors() + paddedData()
        for (ref in refs) {
            out += byteArrayOf((ref.depth ushr 8).toByte(), ref.depth.toByte())
        }
        for (ref in refs) {
            out += ref.hash
        }
        return out
    }

    /** Representation hash of this cell (the standard ordinary-cell hash). */
    val hash: ByteArray by lazy { Hashes.sha256(representation()) }

    /** Opens a [CellSlice] for sequential reading of this cell. */
    fun beginParse(): CellSlice = CellSlice(this)

    override fun equals(other: Any?): Boolean =
        other is Cell && hash.contentEquals(other.hash)

    override fun hashCode(): Int = hash.contentHashCode()

    override fun toString(): String = "Cell($bitLength bits, ${refs.size} refs)"

    companion object {
        const val MAX_BITS = 1023
        const val MAX_REFS = 4

        val EMPTY: Cell = Cell(ByteArray(0), 0)
    }
}
