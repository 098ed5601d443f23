package com.melrora.wallet.kit.ethereum

import com.melrora.wallet.kit.encoding.Abi
import com.melrora.wallet.kit.encoding.toFixedBytes
import java.math.BigInteger

/**
 * Batched on-chain reads via Multicall3: one `eth_call` returns every sub-call result.
 * Each sub-call uses `allowFailure`, so a reverting sub-call reports an individual
 * failure instead of failing the whole batch.
 */
object Multicall3 {

    /** Maximum sub-calls per eth_call. */
    const val MAX_CALLS = 100

    /** One sub-call of a batch. [target] is the 20-byte contract address. */
    class Call(val target: ByteArray, val callData: ByteArray, val allowFailure: Boolean = true) {
        init {
            require(target.size == 20) { "target must be 20 bytes" }
        }
    }

    /** Per-call result, in the same order as the batch. */
    class Result(val success: Boolean, val returnData: ByteArray) {
        /** Decodes the first word of `returnData` as a `uint256`; null on failure or short data. */
        fun uint256OrNull(): BigInteger? =
            if (success && returnData.size >= 32) BigInteger(1, returnData.copyOfRange(0, 32)) else null
    }

    // aggregate3((address,bool,bytes)[])
    val AGGREGATE3_SELECTOR = byteArrayOf(0x82.toByte(), 0xad.toByte(), 0x56, 0xcb.toByte())

    // getEthBalance(address) — reads the native balance within the same batch
    val GET_ETH_BALANCE_SELECTOR = byteArrayOf(0x4d, 0x23, 0x01, 0xcc.toByte())

    fun getEthBalanceData(owner20: ByteArray): ByteArray = GET_ETH_BALANCE_SELECTOR + Abi.address(owner20)

    // ---- encode

    fun encodeAggregate3(calls: List<Call>): ByteArray {
        // The reduce calls below throw on an empty list, so at least one call is required.
        require(calls.size in 1..MAX_CALLS) { "1…$MAX_CALLS calls per request" }
        // encode each call tuple, then assemble dynamic-array offsets + tails
        val tuples = calls.map { call ->
            val padded = call.callData + ByteArray((32 - call.callData.size % 32) % 32)
            // The tuple head is three words, hence the 0x60 offset of the bytes field; 5 bytes of
            // callData get 27 zero bytes of padding, 32 bytes get none.
            Abi.address(call.target) +
                word(if (call.allowFailure) BigInteger.ONE else BigInteger.ZERO) +
                word(BigInteger.valueOf(0x60)) + // offset of the `bytes` field within the tuple
                word(BigInteger.valueOf(call.callData.size.toLong())) +
                padded
        }
        // Offsets count from the start of the heads, just after the length word: with 2 calls the
        // first tuple sits at 64, the second at 64 plus the first tuple's size.
        var offset = 32L * calls.size // heads are the 32-byte offsets, then the tails
        val offsets = tuples.map { tuple ->
            val o = word(BigInteger.valueOf(offset))
            offset += tuple.size
            o
        }
        val body = word(BigInteger.valueOf(calls.size.toLong())) +
            offsets.reduce { a, b -> a + b } +
            tuples.reduce { a, b -> a + b }
        // single dynamic arg: offset to it (always 0x20 — it is the first/only argument)
        return AGGREGATE3_SELECTOR + word(BigInteger.valueOf(32L)) + body
    }

    // ---- decode

    private fun readWord(data: ByteArray, at: Long): BigInteger? {
        if (at < 0 || at + 32 > data.size) return null
        return BigInteger(1, data.copyOfRange(at.toInt(), at.toInt() + 32))
    }

    /**
     * Values of 2^31 or more count as malformed, which keeps the later toInt() conversions in
     * range.
     */
    private fun small(value: BigInteger?): Long? = value?.takeIf { it.bitLength() < 31 }?.toLong()

    /**
     * Decode `aggregate3` return data into per-call [Result]s, or null on any structural
     * mismatch (bad offsets, returnData runs past the buffer, wrong count).
     */
    fun decodeAggregate3(data: ByteArray, expected: Int): List<Result>? {
        val arrayStart = small(readWord(data, 0)) ?: return null
        val count = small(readWord(data, arrayStart)) ?: return null
        if (count != expected.toLong()) return null
        val body = arrayStart + 32
        // return null inside map leaves decodeAggregate3 itself, so one bad entry rejects the
        // whole batch.
        return (0 until count).map { i ->
            val tupleStart = body + (small(readWord(data, body + 32 * i)) ?: return null)
            val success = readWord(data, tupleStart) ?: return null
            if (success > BigInteger.ONE) return null // not a bool
            val bytesRel = small(readWord(data, tupleStart + 32)) ?: return null
            val bytesStart = tupleStart + bytesRel
            val bytesLen = small(readWord(data, bytesStart)) ?: return null
            // Bounds check before copyOfRange, which would otherwise throw.
            if (bytesStart + 32 + bytesLen > data.size) return null
            Result(
                success = success == BigInteger.ONE,
                returnData = data.copyOfRange((bytesStart + 32).toInt(), (bytesStart + 32 + bytesLen).toInt()),
            )
        }
    }

    private fun word(v: BigInteger): ByteArray = v.toFixedBytes(32)
}
