/*
 * Converts lengths 0..65535 to one to three bytes and back; decode returns the value with the
 * bytes consumed, or a typed Invalid result instead of throwing.
 */
package com.melrora.wallet.kit.solana

import java.io.ByteArrayOutputStream

/**
 * Short-vector length encoding (`compact-u16`): 7 bits per byte,
 * little-endian groups, high bit = continuation. Canonical minimal form only —
 * this codec refuses non-canonical and out-of-range input both ways.
 */
internal object CompactU16 {
    fun encode(value: Int): ByteArray {
        require(value in 0..0xFFFF) { "compact-u16 out of range" }
        val out = ByteArrayOutputStream()
        var v = value
        do {
            var byte = v and 0x7F
            v = v ushr 7
            // For 300: low group 0x2C gains the continuation bit (0xAC), then 0x02 ends it.
            if (v != 0) byte = byte or 0x80
            out.write(byte)
        } while (v != 0)
        return out.toByteArray()
    }

    sealed interface Decoded {
        data class Ok(val value: Int, val length: Int) : Decoded
        data class Invalid(val error: Error) : Decoded
    }

    enum class Error { TRUNCATED, NON_CANONICAL, OVERFLOW }

    fun decode(data: ByteArray, offset: Int = 0): Decoded {
        var value = 0
        for (i in 0 until 3) {
            if (offset + i >= data.size) return Decoded.Invalid(Error.TRUNCATED)
            val byte = data[offset + i].toInt() and 0xFF
            // A third byte holds only bits 14 and 15, so anything above 0x03 would pass 0xFFFF.
            if (i == 2 && byte > 0x03) return Decoded.Invalid(Error.OVERFLOW)
            // A zero group after the first byte means a shorter encoding existed.
            if (i > 0 && byte == 0) return Decoded.Invalid(Error.NON_CANONICAL)
            value = value or ((byte and 0x7F) shl (7 * i))
            if (byte and 0x80 == 0) return Decoded.Ok(value, i + 1)
        }
        return Decoded.Invalid(Error.OVERFLOW)
    }
}
