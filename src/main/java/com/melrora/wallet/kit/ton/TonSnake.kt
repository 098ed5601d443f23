/*
 * Reads byte strings stored as snake chains of cells and decodes them as strict UTF-8, returning
 * null instead of throwing on bad input.
 */
package com.melrora.wallet.kit.ton

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

object TonSnake {
    // Collects the bytes of a snake chain (each cell continued through its first ref).
    fun readBytes(slice: CellSlice, maxBytes: Int = 65_536): ByteArray? {
        val output = ByteArrayOutputStream()
        var current: CellSlice? = slice
        var refs = 0
        while (current != null) {
            // A chunk that ends partway through a byte cannot be split into whole bytes, so the
            // chain is rejected.
            if (current.remainingBits % 8 != 0) return null
            output.write(current.bytes(current.remainingBits / 8))
            // The byte count is checked after each write, and refs counts cells visited, so at
            // most 1,024 cells are read. On the 1,025th cell the method returns null.
            if (output.size() > maxBytes || ++refs > 1_024) return null
            // Only the first ref is followed; any further refs in a cell are ignored.
            current = if (current.remainingRefs > 0) current.ref().beginParse() else null
        }
        return output.toByteArray()
    }

    /**
     * With REPORT, malformed or unmappable input yields null rather than U+FFFD replacement
     * characters.
     */
    fun strictUtf8(bytes: ByteArray): String? = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (e: CharacterCodingException) {
        null
    }
}
