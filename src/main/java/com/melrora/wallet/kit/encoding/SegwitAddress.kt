package com.melrora.wallet.kit.encoding

/**
 * SegWit address program handling: version 0 uses Bech32, versions 1-16 use Bech32m.
 */
object SegwitAddress {

    class Program(val version: Int, val program: ByteArray) {
        /** The output script for this witness program. */
        fun scriptPubKey(): ByteArray {
            // Version 0 maps to OP_0 (0x00), and versions 1-16 map to OP_1..OP_16, so version 1
            // gives 0x51.
            val opcode = if (version == 0) 0 else version + 0x50
            return byteArrayOf(opcode.toByte(), program.size.toByte()) + program
        }
    }

    /** Decode `[hrp]1...`, or null if invalid or not a segwit program for [hrp]. */
    fun decode(hrp: String, address: String): Program? {
        val parsed = Bech32.decode(address) ?: return null
        if (parsed.hrp != hrp) return null
        // Versions above 16 have no OP_n opcode and are rejected.
        if (parsed.data.isEmpty() || parsed.data[0] > 16) return null
        val version = parsed.data[0]

        // Without padding, 5-bit groups that don't fill whole bytes make the conversion return
        // null.
        val program = Bech32.convertBits(
            parsed.data.copyOfRange(1, parsed.data.size), 5, 8, false,
        ) ?: return null
        if (program.size < 2 || program.size > 40) return null
        // Version 0 allows only 20-byte or 32-byte programs.
        if (version == 0 && program.size != 20 && program.size != 32) return null

        // v0 must be bech32, later versions must be bech32m.
        val expectedEncoding = if (version == 0) Bech32.Encoding.BECH32 else Bech32.Encoding.BECH32M
        if (parsed.encoding != expectedEncoding) return null

        return Program(version, ByteArray(program.size) { program[it].toByte() })
    }

    /** Encode a version (0-16) witness program, or null if it can't round-trip. */
    fun encode(hrp: String, version: Int, program: ByteArray): String? {
        if (version !in 0..16) return null
        val encoding = if (version == 0) Bech32.Encoding.BECH32 else Bech32.Encoding.BECH32M
        val converted = Bech32.convertBits(
            IntArray(program.size) { program[it].toInt() and 255 }, 8, 5, true,
        ) ?: return null
        val address = Bech32.encode(encoding, hrp, intArrayOf(version) + converted)
        // The address is checked by decoding it back, so a 19-byte version 0 program yields null.
        return address.takeIf { decode(hrp, it) != null }
    }
}
