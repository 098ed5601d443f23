/*
 * Encodes RLP items. A byte string or a list gets a length header followed by its body, and a
 * list's body is its items' encodings back to back.
 */
package com.melrora.wallet.kit.encoding

import java.io.ByteArrayOutputStream
import java.math.BigInteger

/** Recursive Length Prefix encoding of [RlpItem]s. */
object Rlp {
    fun encode(item: RlpItem): ByteArray = when (item) {
        is RlpItem.Bytes -> {
            val value = item.value
            // A single byte below 0x80 is its own encoding.
            if (value.size == 1 && (value[0].toInt() and 0xFF) < 0x80) value.copyOf() else header(0x80, value.size) + value
        }
        is RlpItem.List -> {
            val body = ByteArrayOutputStream()
            item.items.forEach { body.write(encode(it)) }
            header(0xC0, body.size()) + body.toByteArray()
        }
    }

    private fun header(offset: Int, length: Int): ByteArray {
        // Example: a 60-byte string gets header 0xB8 0x3C, that is 0x80 + 55 + 1 followed by the
        // length; an empty string gets just 0x80.
        if (length < 56) return byteArrayOf((offset + length).toByte())
        val size = BigInteger.valueOf(length.toLong()).toMinimalBytes()
        return byteArrayOf((offset + 55 + size.size).toByte()) + size
    }
}
