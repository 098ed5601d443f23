/*
 * Decodes a TEP-64 jetton content cell into a layout and UTF-8 text fields. parse reads a layout
 * byte. It then walks an on-chain dictionary through hashmap and label, keeping only entries whose
 * 256-bit key equals the SHA-256 of a name in KEYS, or it reads an off-chain URI as snake data.
 * contentData decodes each on-chain value, either inline through snake or by joining numbered
 * chunks. Every slice read passes through read, and limits on depth, entries and cells bound the
 * work.
 */
package com.melrora.wallet.kit.ton

import com.melrora.wallet.kit.crypto.Hashes
import java.io.ByteArrayOutputStream
import java.math.BigInteger

/**
 * Jetton content from a TEP-64 content cell: every field is validated and the whole cell is bounded.
 */
object JettonContents {

    /** Reads [cell] per TEP-64, or fails with [JettonContentException]. */
    fun parse(cell: Cell): JettonContent {
        val slice = cell.beginParse()
        val raw = mutableMapOf<String, ByteArray>()
        // Byte 0 starts an optional dictionary, byte 1 an off-chain URI, and any other value is
        // rejected.
        val layout = when (read { slice.uint(8) }.toInt()) {
            0x00 -> {
                if (read { slice.bit() }) {
                    for ((nameHash, value) in hashmap(read { slice.ref() }, 256)) {
                        // Entries whose key hash matches no name in KEYS are skipped, not
                        // rejected.
                        val name = keyHashes[nameHash] ?: continue
                        if (value.remainingBits != 0 || value.remainingRefs != 1) {
                            throw JettonContentException("on-chain $name: expected ^ContentData")
                        }
                        raw[name] = contentData(value.ref())
                    }
                }
                // A dictionary holding uri is semi-chain, while an absent dictionary yields
                // ON_CHAIN with no fields.
                if (raw.containsKey("uri")) JettonContentLayout.SEMI_CHAIN else JettonContentLayout.ON_CHAIN
            }
            0x01 -> {
                raw["uri"] = snake(slice)
                JettonContentLayout.OFF_CHAIN
            }
            else -> throw JettonContentException("unknown content layout")
        }
        // Text decoding runs only after all bytes are gathered, so one non-UTF-8 field fails the
        // whole parse.
        return JettonContent(layout, raw.mapValues { (key, bytes) ->
            TonSnake.strictUtf8(bytes) ?: throw JettonContentException("$key: not UTF-8")
        })
    }

    /** decimals: 1..3 characters carrying 0..255; anything else means the token has none. */
    fun parseDecimals(text: String): Int? {
        // The regex keeps toInt from overflowing, so "256" passes it but returns null from the
        // range check, while "007" gives 7.
        if (!Regex("^[0-9]{1,3}$").matches(text)) return null
        val value = text.toInt()
        return value.takeIf { it in 0..255 }
    }

    /** TEP-64 ContentData: 8b prefix 0 → snake(slice tail); prefix 1 → chunks under a HashMapE(32) dict. */
    private fun contentData(cell: Cell): ByteArray {
        val slice = cell.beginParse()
        return when (read { slice.uint(8) }.toInt()) {
            0x00 -> snake(slice)
            0x01 -> {
                if (!read { slice.bit() }) return ByteArray(0) // empty dictionary
                val chunks = hashmap(read { slice.ref() }, 32)
                // Chunks must be exactly 0..n-1.
                val keys = chunks.keys.map { it.toInt() }.sorted()
                // For example, keys {0,1,2} pass, but {0,2} fails because it must equal [0,1].
                if (keys != (0 until chunks.size).toList()) throw JettonContentException("chunk keys")
                val out = ByteArrayOutputStream()
                for (i in 0 until chunks.size) {
                    // After the key check every index exists, and chunks are appended in key order
                    // rather than walk order.
                    val chunk = chunks.getValue(BigInteger.valueOf(i.toLong()))
                    val body = read { chunk.ref() }.beginParse()
                    if (body.remainingRefs != 0) throw JettonContentException("chunk with references")
                    out.write(snake(body))
                }
                out.toByteArray()
            }
            else -> throw JettonContentException("unknown ContentData prefix")
        }
    }

    /** Snake bytes: whole bytes, at most 256 cells, never a fork. */
    private fun snake(slice: CellSlice): ByteArray {
        val out = ByteArrayOutputStream()
        var current = slice
        // Each pass consumes one cell, so a chain that still points onward after 256 cells throws.
        repeat(256) {
            if (current.remainingBits % 8 != 0) throw JettonContentException("snake data is not byte-aligned")
            out.write(read { current.bytes(current.remainingBits / 8) })
            if (current.remainingRefs == 0) return out.toByteArray()
            if (current.remainingRefs > 1) throw JettonContentException("snake cell with several references")
            current = read { current.ref() }.beginParse()
        }
        throw JettonContentException("snake data too long")
    }

    /** TL-B Hashmap rooted at [root] with [keyBits]-bit keys; returns key → value slice. */
    fun hashmap(root: Cell, keyBits: Int): Map<BigInteger, CellSlice> {
        val into = LinkedHashMap<BigInteger, CellSlice>()
        fun walk(node: Cell, remaining: Int, prefix: BigInteger, depth: Int) {
            // Depth passes keyBits only when a label is empty at every level, so keyBits + 1
            // bounds the recursion.
            if (depth > keyBits + 1 || into.size > 4096) throw JettonContentException("hashmap too large")
            val slice = node.beginParse()
            val (length, label) = label(slice, remaining)
            // For example, prefix 0b1 with a 2-bit label 0b01 gives key 0b101.
            val key = prefix.shiftLeft(length).or(label)
            val left = remaining - length
            if (left == 0) {
                // The label is already consumed, so the remaining bits and refs form the value.
                into[key] = slice // the leaf's own tail is the value
                return
            }
            // The 0-branch ref comes first, and each child's remaining length drops by one for the
            // branch bit.
            val zeroBranch = read { slice.ref() }
            val oneBranch = read { slice.ref() }
            walk(zeroBranch, left - 1, key.shiftLeft(1), depth + 1)       // bit 0
            walk(oneBranch, left - 1, key.shiftLeft(1).setBit(0), depth + 1) // bit 1
        }
        walk(root, keyBits, BigInteger.ZERO, 0)
        return into
    }

    /** TL-B hml_label: hml_short | hml_long | hml_same; returns (length, bits). */
    private fun label(slice: CellSlice, maxLength: Int): Pair<Int, BigInteger> {
        // ceil(log2(maxLength + 1)) bits carry the length fields.
        val bits = 32 - Integer.numberOfLeadingZeros(maxLength)
        if (!read { slice.bit() }) {
            var length = 0
            while (read { slice.bit() }) if (++length > maxLength) throw JettonContentException("hashmap label longer than the key")
            return length to read { slice.uint(length) }
        }
        if (!read { slice.bit() }) {
            // hml_long gives an explicit length; for example, maxLength 256 makes bits 9.
            val length = read { slice.uint(bits) }.toInt()
            if (length > maxLength) throw JettonContentException("hashmap label longer than the key")
            return length to read { slice.uint(length) }
        }
        val same = read { slice.bit() }             // the bit repeated `length` times
        val length = read { slice.uint(bits) }.toInt()
        if (length > maxLength) throw JettonContentException("hashmap label longer than the key")
        // For example, same=1 with length 3 gives 0b111.
        val value = if (same) BigInteger.ONE.shiftLeft(length).subtract(BigInteger.ONE) else BigInteger.ZERO
        return length to value
    }

    val KEYS: List<String> = listOf("name", "symbol", "decimals", "uri")

    private val keyHashes: Map<BigInteger, String> =
        KEYS.associateBy {
            BigInteger(1, Hashes.sha256(it.toByteArray(Charsets.US_ASCII)))
        }

    /**
     * Only IllegalStateException is converted, and other exceptions pass through unchanged.
     */
    private inline fun <T> read(block: () -> T): T = try {
        block()
    } catch (e: IllegalStateException) {
        // Cell slice underflow is a parse failure, never an app crash.
        throw JettonContentException(e.message ?: "cell underflow")
    }
}
