/*
 * Splits a protobuf buffer into its top-level fields, one Field per occurrence and in wire order,
 * so a repeated field appears several times. Varint fields keep their value. Length-delimited
 * fields keep a copy of their payload, which can be passed to parse again for a nested message.
 * Fixed-width fields are skipped and carry neither, so reading either property on them throws.
 */
package com.melrora.wallet.kit.encoding

/** Reads the top-level fields of a protobuf message, in wire order. */
object ProtoReader {
    class Field internal constructor(
        val number: Int,
        private val wireType: Int,
        private val bytes: ByteArray?,
        private val varint: Long,
    ) {
        /** A length-delimited field's bytes. */
        val asBytes: ByteArray
            get() = bytes ?: throw ProtobufException("field $number is not length-delimited")

        /** A varint field's value. */
        val asLong: Long
            get() = if (wireType == VARINT) varint else throw ProtobufException("field $number is not a varint")
    }

    private const val VARINT = 0
    private const val FIXED64 = 1
    private const val LENGTH_DELIMITED = 2
    private const val FIXED32 = 5

    /**
     * Example: bytes 08 96 01 give one field, number 1, with varint 150.
     */
    @Throws(ProtobufException::class)
    fun parse(bytes: ByteArray): List<Field> {
        val fields = ArrayList<Field>()
        var pos = 0
        fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                if (pos >= bytes.size) throw ProtobufException("truncated varint")
                // The shift limit caps a varint at ten bytes.
                if (shift > 63) throw ProtobufException("varint too long")
                val b = bytes[pos++].toInt()
                result = result or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }
        fun skip(count: Long) {
            // A length from a varint with the top bit set is negative and fails here, as does any
            // length running past the end.
            if (count < 0 || count > bytes.size - pos) throw ProtobufException("truncated field")
            pos += count.toInt()
        }
        while (pos < bytes.size) {
            val key = varint()
            val number = key ushr 3
            // Field numbers must lie in 1..2^29-1.
            if (number < 1 || number > 0x1FFFFFFF) throw ProtobufException("bad field number")
            // Groups (wire types 3 and 4) and types 6 and 7 fall to the else branch and throw.
            when (val wireType = (key and 7).toInt()) {
                VARINT -> fields += Field(number.toInt(), wireType, null, varint())
                FIXED64 -> { skip(8); fields += Field(number.toInt(), wireType, null, 0) }
                FIXED32 -> { skip(4); fields += Field(number.toInt(), wireType, null, 0) }
                LENGTH_DELIMITED -> {
                    val length = varint()
                    val begin = pos
                    skip(length)
                    fields += Field(number.toInt(), wireType, bytes.copyOfRange(begin, pos), 0)
                }
                else -> throw ProtobufException("unsupported wire type $wireType")
            }
        }
        return fields
    }
}
