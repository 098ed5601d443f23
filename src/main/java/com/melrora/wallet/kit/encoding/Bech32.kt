/*
 * Encodes and decodes Bech32 and Bech32m strings. encode appends a six-value checksum, and decode
 * checks form and checksum and returns the data values. convertBits regroups bytes into 5-bit
 * values and back. Both directions run the same polymod over the expanded hrp and the values; only
 * the final constant tells the two encodings apart.
 */
package com.melrora.wallet.kit.encoding

import java.util.Locale

/** BIP-173 Bech32 and BIP-350 Bech32m strings. */
object Bech32 {
    enum class Encoding { BECH32, BECH32M }

    /** A decoded string: [data] holds the 5-bit values with the checksum stripped. */
    class Decoded(val hrp: String, val data: IntArray, val encoding: Encoding)

    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private const val BECH32M_CONST = 0x2bc830a3
    private val GENERATOR = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

    private fun polymod(values: IntArray): Int {
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            // The five bits shifted out of the 30-bit checksum select which generator values are
            // folded back in.
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if ((top ushr i) and 1 == 1) chk = chk xor GENERATOR[i]
        }
        return chk
    }

    /**
     * Example: hrp "bc" expands to [3, 3, 0, 2, 3]: the high three bits of each char, a 0, then
     * the low five bits of each char.
     */
    private fun hrpExpand(hrp: String): IntArray =
        IntArray(hrp.length) { hrp[it].code ushr 5 } + 0 + IntArray(hrp.length) { hrp[it].code and 31 }

    /** The encoding whose checksum [values] (data plus its 6 checksum values) carries, or null. */
    fun verifyChecksum(hrp: String, values: IntArray): Encoding? = when (polymod(hrpExpand(hrp) + values)) {
        1 -> Encoding.BECH32
        BECH32M_CONST -> Encoding.BECH32M
        else -> null
    }

    fun encode(encoding: Encoding, hrp: String, data: IntArray): String {
        val constant = if (encoding == Encoding.BECH32) 1 else BECH32M_CONST
        // Six zero values reserve the checksum slots, and the XOR makes the finished string check
        // to 1 or BECH32M_CONST in verifyChecksum. Data values must be 0..31, since each one
        // indexes CHARSET.
        val mod = polymod(hrpExpand(hrp) + data + IntArray(6)) xor constant
        val checksum = IntArray(6) { (mod ushr (5 * (5 - it))) and 31 }
        return hrp + "1" + (data + checksum).map { CHARSET[it] }.joinToString("")
    }

    /** Null on mixed case, bad length, characters or checksum. */
    fun decode(address: String): Decoded? {
        if (address.length > 90 || address.any { it.code !in 33..126 }) return null
        val lower = address.lowercase(Locale.ROOT)
        if (address != lower && address != address.uppercase(Locale.ROOT)) return null
        // The last '1' is the separator, so the hrp may itself contain '1'. The separator + 7 test
        // requires a non-empty hrp and at least six values. Example: "a12uel5l" has hrp "a" and no
        // data.
        val separator = lower.lastIndexOf('1')
        if (separator < 1 || separator + 7 > lower.length) return null
        val hrp = lower.substring(0, separator)
        val values = IntArray(lower.length - separator - 1) { CHARSET.indexOf(lower[separator + 1 + it]) }
        if (values.any { it < 0 }) return null
        val encoding = verifyChecksum(hrp, values) ?: return null
        return Decoded(hrp, values.copyOfRange(0, values.size - 6), encoding)
    }

    /** Regroups bit groups; without [pad], leftover or non-zero padding bits give null. */
    fun convertBits(data: IntArray, fromBits: Int, toBits: Int, pad: Boolean): IntArray? {
        var acc = 0
        var bits = 0
        val maxValue = (1 shl toBits) - 1
        // The accumulator keeps only the bits not yet emitted. Example, 8 to 5 with pad on [0xFF]:
        // 31 is emitted and three bits remain, and padding gives (7 shl 2) and 31 = 28, so the
        // result is [31, 28].
        val maxAcc = (1 shl (fromBits + toBits - 1)) - 1
        val out = ArrayList<Int>()
        for (value in data) {
            if (value < 0 || value ushr fromBits != 0) return null
            acc = ((acc shl fromBits) or value) and maxAcc
            bits += fromBits
            while (bits >= toBits) {
                bits -= toBits
                out += (acc ushr bits) and maxValue
            }
        }
        if (pad) {
            if (bits > 0) out += (acc shl (toBits - bits)) and maxValue
        } else if (bits >= fromBits || ((acc shl (toBits - bits)) and maxValue) != 0) {
            return null
        }
        return out.toIntArray()
    }
}
