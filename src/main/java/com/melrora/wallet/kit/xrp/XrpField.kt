/*
 * Builds the individual fields of a binary transaction object, each holding a type code, a field
 * code and its already-encoded value bytes. The factories encode integers as big-endian bytes,
 * native amounts as 64-bit values with bit 62 set, and blobs and account IDs as length-prefixed
 * bytes. Callers such as XrpPayment.fields sort the finished fields by type code, then field code,
 * before handing them to XrpCodec.serialize.
 */
package com.melrora.wallet.kit.xrp

import java.io.ByteArrayOutputStream
import java.math.BigInteger

/** One field in the canonically-ordered binary object. */
class XrpField(val name: String, val type: String, val typeCode: Int, val fieldCode: Int, val value: ByteArray) {

    companion object {
        const val UINT16 = 1
        const val UINT32 = 2
        const val AMOUNT = 6
        const val BLOB = 7
        const val ACCOUNT_ID = 8
        const val ST_OBJECT = 14
        const val ST_ARRAY = 15

        // Field codes by field name.
        private val FIELD_CODES = mapOf(
            "TransactionType" to 2, "Flags" to 2, "SourceTag" to 3, "Sequence" to 4, "DestinationTag" to 14,
            "LastLedgerSequence" to 27, "Amount" to 1, "Fee" to 8, "SigningPubKey" to 3, "TxnSignature" to 4,
            "Account" to 1, "Destination" to 3, "Memos" to 9, "Memo" to 10, "MemoType" to 12, "MemoData" to 13,
            "MemoFormat" to 14,
        )

        /**
         * getValue throws NoSuchElementException for a name absent from FIELD_CODES, so every
         * factory rejects unknown field names.
         */
        private fun code(name: String) = FIELD_CODES.getValue(name)

        fun uint16(name: String, value: Int): XrpField {
            require(value in 0..0xFFFF)
            // Big-endian encoding: 0x1234 becomes the bytes 0x12, 0x34.
            return XrpField(name, "UInt16", UINT16, code(name), byteArrayOf((value ushr 8).toByte(), value.toByte()))
        }

        fun uint32(name: String, value: Long): XrpField {
            require(value in 0..0xFFFF_FFFFL)
            val b = ByteArray(4)
            // Big-endian, highest byte first: i = 0 shifts by 24 bits and i = 3 by 0.
            for (i in 0 until 4) b[i] = ((value ushr (8 * (3 - i))) and 0xFF).toByte()
            return XrpField(name, "UInt32", UINT32, code(name), b)
        }

        /** A native amount: the drops as a big-endian 64-bit value with bit 62 set. */
        fun amount(name: String, drops: BigInteger): XrpField {
            require(drops.signum() >= 0 && drops <= XrpCodec.MAX_DROPS)
            // For example, 1 drop becomes 0x4000000000000001.
            val v = drops.toLong() or (1L shl 62) // bit 62 set = positive
            val b = ByteArray(8)
            for (i in 0 until 8) b[i] = ((v ushr (8 * (7 - i))) and 0xFF).toByte()
            return XrpField(name, "Amount", AMOUNT, code(name), b)
        }

        fun blob(name: String, bytes: ByteArray) =
            XrpField(name, "Blob", BLOB, code(name), XrpCodec.lengthPrefix(bytes.size) + bytes)

        fun accountId(name: String, id: ByteArray): XrpField {
            require(id.size == 20)
            return XrpField(name, "AccountID", ACCOUNT_ID, code(name), XrpCodec.lengthPrefix(20) + id)
        }

        /** The `Memos` STArray containing one STObject per memo. */
        fun memos(memos: List<XrpMemo>): XrpField {
            val out = ByteArrayOutputStream()
            for (m in memos) {
                out.write(XrpCodec.fieldHeader(ST_OBJECT, code("Memo")))
                // Absent sub-fields are dropped. All three are Blob type, so sorting by field code
                // alone gives the order MemoType, MemoData, MemoFormat.
                val inner = listOfNotNull(
                    m.memoType?.let { blob("MemoType", it) },
                    m.memoData?.let { blob("MemoData", it) },
                    m.memoFormat?.let { blob("MemoFormat", it) },
                ).sortedBy { it.fieldCode }
                out.write(XrpCodec.serialize(inner))
                // Each memo object is closed by OBJECT_END, and the whole array is closed by
                // ARRAY_END after the loop.
                out.write(XrpCodec.OBJECT_END)
            }
            out.write(XrpCodec.ARRAY_END)
            return XrpField("Memos", "STArray", ST_ARRAY, code("Memos"), out.toByteArray())
        }
    }

    /**
     * Recomputed on each access from the two codes.
     */
    val header: ByteArray get() = XrpCodec.fieldHeader(typeCode, fieldCode)

    override fun toString() = "XrpField($name)"
}
