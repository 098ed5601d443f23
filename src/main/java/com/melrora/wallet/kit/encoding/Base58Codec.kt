package com.melrora.wallet.kit.encoding

/**
 * Public, injectable Base58 codec: the Bitcoin [BITCOIN] alphabet and the Ripple [XRP] alphabet
 * used by XRP Ledger addresses. Invalid input to [decodeOrNull] returns `null` rather than throwing.
 */
class Base58Codec(val alphabet: String) {
    /**
     * Entries are indexed by character code, and -1 marks characters outside the alphabet. Init
     * allows only ASCII, so every alphabet character fits.
     */
    private val indexes: IntArray = IntArray(128) { -1 }

    init {
        require(alphabet.length == 58 && alphabet.toSet().size == 58 && alphabet.all { it.code < 128 }) {
            "invalid Base58 alphabet"
        }
        for ((i, c) in alphabet.withIndex()) indexes[c.code] = i
    }

    fun encode(input: ByteArray): String {
        val chars = encodeToChars(input)
        val out = String(chars)
        chars.fill('\u0000')
        return out
    }

    /**
     * Char-array form for callers holding secret payloads: a [String] is immutable and cannot be
     * wiped from the heap, so serialisation paths build the result in a [CharArray] the caller
     * can fill(0) once embedded.
     */
    fun encodeToChars(input: ByteArray): CharArray {
        if (input.isEmpty()) return CharArray(0)
        var zeros = 0
        while (zeros < input.size && input[zeros].toInt() == 0) zeros++
        val number = input.copyOf()
        // Each byte needs about 1.37 Base58 digits, so twice the input length always has room.
        val encoded = CharArray(input.size * 2)
        var outputStart = encoded.size
        var inputStart = zeros
        while (inputStart < number.size) {
            // Each pass divides the big-endian number by 58 in place and emits the lowest digit.
            // Digits therefore fill from the end backwards.
            encoded[--outputStart] = alphabet[divmod(number, inputStart, 256, 58)]
            if (number[inputStart].toInt() == 0) inputStart++
        }
        // Alphabet[0] digits from the division are dropped, then exactly one is prepended per
        // leading zero byte. For example, [0,0,1] encodes to "112".
        while (outputStart < encoded.size && encoded[outputStart] == alphabet[0]) outputStart++
        repeat(zeros) { encoded[--outputStart] = alphabet[0] }
        val result = encoded.copyOfRange(outputStart, encoded.size)
        encoded.fill('\u0000')
        number.fill(0)
        return result
    }

    fun decodeOrNull(input: String): ByteArray? {
        // An empty string decodes to an empty array, not null.
        if (input.isEmpty()) return ByteArray(0)
        val input58 = ByteArray(input.length)
        for (i in input.indices) {
            val c = input[i]
            // Codes of 128 or more would overrun the table, so they count as invalid.
            val digit = if (c.code < 128) indexes[c.code] else -1
            if (digit < 0) return null
            input58[i] = digit.toByte()
        }
        var zeros = 0
        while (zeros < input58.size && input58[zeros].toInt() == 0) zeros++
        val decoded = ByteArray(input.length)
        var outputStart = decoded.size
        var inputStart = zeros
        while (inputStart < input58.size) {
            decoded[--outputStart] = divmod(input58, inputStart, 58, 256).toByte()
            if (input58[inputStart].toInt() == 0) inputStart++
        }
        while (outputStart < decoded.size && decoded[outputStart].toInt() == 0) outputStart++
        return ByteArray(zeros) + decoded.copyOfRange(outputStart, decoded.size)
    }

    /** Divides [number] (digits in [base], from [firstDigit]) in place by [divisor]; returns the remainder. */
    private fun divmod(number: ByteArray, firstDigit: Int, base: Int, divisor: Int): Int {
        var remainder = 0
        for (i in firstDigit until number.size) {
            val digit = number[i].toInt() and 0xFF
            // The remainder is always below the divisor, so temp stays at most 255*58+57 and
            // cannot overflow an Int.
            val temp = remainder * base + digit
            number[i] = (temp / divisor).toByte()
            remainder = temp % divisor
        }
        return remainder
    }

    companion object {
        val BITCOIN = Base58Codec("123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz")

        /** The Ripple base58 alphabet, different from [BITCOIN]'s. */
        val XRP = Base58Codec("rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz")
    }
}
