/*
 * Converts a tree of cells to and from a single-root byte container and its base64 text. serialize
 * orders cells root first with parents before children, writes each cell's descriptors, data and
 * reference indexes, and appends a CRC-32C checksum by default. parse checks the header, length
 * and checksum, decodes cells while requiring every reference to point to a later index, then
 * builds Cells from last to first. The header values serialize writes match what parse demands.
 */
package com.melrora.wallet.kit.ton

import com.melrora.wallet.kit.crypto.Checksums
import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * Bag of Cells serialization. Only a canonical shape is accepted: generic BoC (magic `B5EE9C72`) with level-0
 * ordinary cells, no stored cache hashes, and a single root.
 */
object Boc {

    private val MAGIC = byteArrayOf(0xB5.toByte(), 0xEE.toByte(), 0x9C.toByte(), 0x72)

    /** Upper bound on the cell count accepted by [parse]. */
    private const val MAX_CELLS = 65536L

    /**
     * Serializes [root] (and every cell reachable from it) in a canonical BoC whose cell order is topological
     * (parents before children) with the root first. Returns the full container bytes.
     */
    fun serialize(root: Cell, crc: Boolean = true): ByteArray {
        // The root is index 0 and every reference points to a higher index, as parse requires.
        val cells = topologicalOrder(root)
        // Cells with equal hashes share one index.
        val indexOf = HashMap<Key, Int>()
        cells.forEachIndexed { index, cell -> indexOf[Key(cell.hash)] = index }

        // Fewest bytes that hold the cell count, e.g. 300 cells need 2 because 300 ≥ 256.
        val refSize = bytesFor(cells.size.toLong())
        val cellBlobs = cells.map { cell ->
            ByteArrayOutputStream().also { out ->
                out.write(cell.descriptors())
                out.write(cell.paddedData())
                for (ref in cell.refs) out.write(uintBytes(indexOf.getValue(Key(ref.hash)).toLong(), refSize))
            }.toByteArray()
        }
        val dataSize = cellBlobs.sumOf { it.size.toLong() }
        // Offset width comes the same way from the total blob length.
        val offsetSize = bytesFor(dataSize)

        val out = ByteArrayOutputStream()
        out.write(MAGIC)
        // 0x40 marks the trailing checksum and the low three bits carry the reference width; 0x80
        // stays clear, so no offset table is written.
        out.write((if (crc) 0x40 else 0x00) or refSize)
        out.write(offsetSize)
        // Then root count 1, absent count 0, data size and root index 0, which are the values
        // parse insists on.
        out.write(uintBytes(cells.size.toLong(), refSize)) // cells
        out.write(uintBytes(1, refSize)) // roots
        out.write(uintBytes(0, refSize)) // absent
        out.write(uintBytes(dataSize, offsetSize))
        out.write(uintBytes(0, refSize)) // root index
        cellBlobs.forEach(out::write)
        val bytes = out.toByteArray()
        return if (crc) bytes + Checksums.crc32c(bytes) else bytes
    }

    /** Canonical serialization, base64-encoded. */
    fun serializeBase64(root: Cell): String =
        Base64.getEncoder().encodeToString(serialize(root))

    /** Parses base64-encoded container bytes into the root cell, or null on any malformation. */
    fun parseBase64(text: String): Cell? {
        // Text containing '-' or '_' uses the URL-safe alphabet; malformed base64 yields null.
        val bytes = try {
            (if ('-' in text || '_' in text) Base64.getUrlDecoder() else Base64.getDecoder()).decode(text)
        } catch (_: IllegalArgumentException) {
            return null
        }
        return (parse(bytes) as? BocParse.Valid)?.root
    }

    private fun fail(reason: String) = BocParse.Invalid(BocError.FORMAT, reason)

    /**
     * Returns Invalid with a short reason at the first problem found.
     */
    fun parse(bytes: ByteArray): BocParse {
        if (bytes.size < 6 || !bytes.copyOfRange(0, 4).contentEquals(MAGIC)) return fail("magic")
        val flags = bytes[4].toInt() and 0xFF
        // Flags: 0x80 is the index table, 0x40 the checksum, 0x20 and 0x18 must be clear, and the
        // low three bits give the reference width.
        val hasIndex = flags and 0x80 != 0
        val hasCrc = flags and 0x40 != 0
        if (flags and 0x20 != 0) return fail("cache bits")
        if (flags and 0x18 != 0) return fail("reserved flags")
        val refSize = flags and 0x07
        if (refSize !in 1..4) return fail("reference size")
        val offsetSize = bytes[5].toInt() and 0xFF
        if (offsetSize !in 1..8) return fail("offset size")

        var pos = 6
        // Big-endian read of size bytes at pos, advancing pos; null if the input ends first.
        fun read(size: Int): Long? {
            if (pos + size > bytes.size) return null
            var value = 0L
            repeat(size) { value = (value shl 8) or (bytes[pos++].toLong() and 0xFF) }
            return value
        }
        val cellsCount = read(refSize) ?: return fail("truncated")
        val rootsCount = read(refSize) ?: return fail("truncated")
        val absentCount = read(refSize) ?: return fail("truncated")
        val dataSizeTotal = read(offsetSize) ?: return fail("truncated")
        if (rootsCount != 1L) return fail("root count")
        if (absentCount != 0L) return fail("absent cells")
        if (cellsCount !in 1..MAX_CELLS) return fail("cell count")
        val rootIndex = read(refSize) ?: return fail("truncated")
        if (rootIndex != 0L) return fail("root index")
        // A flagged offset table is skipped unread.
        if (hasIndex) pos += (offsetSize * cellsCount).toInt()
        val cellsDataStart = pos

        // Header, declared data and optional 4-byte checksum must match the input length exactly.
        val expectedEnd = cellsDataStart + dataSizeTotal + (if (hasCrc) 4 else 0)
        if (expectedEnd != bytes.size.toLong()) return fail("length")
        if (hasCrc) {
            val end = bytes.size - 4
            if (!Checksums.crc32c(bytes, end).contentEquals(bytes.copyOfRange(end, bytes.size))) {
                return BocParse.Invalid(BocError.CHECKSUM, "crc32c")
            }
        }

        // cells reference only later cells, so reconstruct from the last to the first
        class Raw(val bits: ByteArray, val bitLength: Int, val refs: IntArray)
        val dataEnd = (cellsDataStart + dataSizeTotal).toInt()
        val raws = ArrayList<Raw>(cellsCount.toInt())
        for (index in 0 until cellsCount.toInt()) {
            if (pos + 2 > dataEnd) return fail("truncated cell")
            val d1 = bytes[pos++].toInt() and 0xFF
            val d2 = bytes[pos++].toInt() and 0xFF
            /**
             * First descriptor: the low three bits count references; exotic (0x08), stored hashes
             * (0x10) and any level in the top three bits are rejected.
             */
            if (d1 and 0x08 != 0) return fail("exotic cell")
            if (d1 shr 5 != 0) return fail("level cell")
            if (d1 and 0x10 != 0) return fail("stored hashes")
            val refCount = d1 and 0x07
            if (refCount > 4) return fail("reference count")
            /**
             * d2 counts half-bytes: 5 means 3 bytes with the last one partial, 4 means 2 full
             * bytes.
             */
            val byteLength = (d2 + 1) / 2
            if (pos + byteLength + refCount * refSize > dataEnd) return fail("truncated cell")
            val data = bytes.copyOfRange(pos, pos + byteLength)
            pos += byteLength
            /**
             * A partial last byte ends in a 1 bit followed by zeros, and these are stripped: 0xA0
             * has 5 trailing zeros, keeps 0x80, and contributes 8 - 5 - 1 = 2 bits.
             */
            val bitLength = if (d2 % 2 == 0) {
                byteLength * 8
            } else {
                val lastByte = data.last().toInt() and 0xFF
                if (lastByte == 0) return fail("completion tag")
                val trailingZeros = Integer.numberOfTrailingZeros(lastByte)
                data[data.size - 1] = (lastByte and (0xFF shl (trailingZeros + 1)) and 0xFF).toByte()
                byteLength * 8 - trailingZeros - 1
            }
            if (bitLength > 1023) return fail("cell overflow")
            val refs = IntArray(refCount) {
                val ref = read(refSize)!!
                // References must point strictly forward, so there are no cycles and children are
                // built first.
                if (ref <= index || ref >= cellsCount) return fail("reference order")
                ref.toInt()
            }
            raws.add(Raw(data, bitLength, refs))
        }
        // The cells must consume the data region exactly.
        if (pos != dataEnd) return fail("length")

        val built = arrayOfNulls<Cell>(cellsCount.toInt())
        for (index in cellsCount.toInt() - 1 downTo 0) {
            val raw = raws[index]
            built[index] = Cell(raw.bits, raw.bitLength, raw.refs.map { built[it]!! })
        }
        return BocParse.Valid(built[0]!!, cellsCount.toInt())
    }

    /**
     * Cells ordered so every cell precedes all of its references. A cell reached again from a parent that sits
     * later in the order is moved to the end, and its references are walked again after it.
     */
    private fun topologicalOrder(root: Cell): List<Cell> {
        // slot maps each content key to its current position in order.
        val order = ArrayList<Cell>()
        val slot = LinkedHashMap<Key, Int>() // depth-first discovery order
        // Moves target to the end, shifts later slots down, then rewalks its references so
        // children left before it move after it too.
        fun moveToEnd(target: Key) {
            val hole = slot.getValue(target)
            for (entry in slot.entries) if (entry.value > hole) entry.setValue(entry.value - 1)
            slot[target] = order.size - 1 // the last slot holds the target at this point
            val moved = order.removeAt(hole)
            order.add(moved)
            moved.refs.forEach { walk(it, target, order, slot, ::moveToEnd) }
        }
        walk(root, null, order, slot, ::moveToEnd)
        return order
    }

    private fun walk(
        cell: Cell,
        parent: Key?,
        order: MutableList<Cell>,
        slot: MutableMap<Key, Int>,
        moveToEnd: (Key) -> Unit,
    ) {
        val key = Key(cell.hash)
        val reserved = slot[key]
        if (reserved != null) {
            // A seen cell that sits before the parent reaching it is moved to the end: if R refs A
            // and B and B refs A, the walk gives R, A, B, then B moves A, ending R, B, A.
            if (parent != null && slot.getValue(parent) > reserved) moveToEnd(key)
            return
        }
        slot[key] = order.size
        order.add(cell)
        for (ref in cell.refs) walk(ref, key, order, slot, moveToEnd)
    }

    /**
     * Smallest byte count whose range exceeds value, capped at 8: 255 gives 1, 256 gives 2.
     */
    private fun bytesFor(value: Long): Int {
        var bytes = 1
        while (value >= (1L shl (8 * bytes)) && bytes < 8) bytes += 1
        return bytes
    }

    private fun uintBytes(value: Long, size: Int): ByteArray =
        ByteArray(size) { index -> (value ushr (8 * (size - 1 - index))).toByte() }

    /** Content-identity key over a cell hash. */
    private class Key(val bytes: ByteArray) {
        /**
         * Compares hash contents, since ByteArray equality is by identity.
         */
        override fun equals(other: Any?) = other is Key && bytes.contentEquals(other.bytes)
        override fun hashCode() = bytes.contentHashCode()
    }
}
