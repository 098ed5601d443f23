package com.melrora.wallet.kit.encoding

import java.math.BigInteger

/** An RLP item: an opaque byte string or a list of items. */
sealed interface RlpItem {
    class Bytes(val value: ByteArray) : RlpItem

    /**
     * Named List, so its element type must be written kotlin.collections.List; a bare List here
     * would mean this class itself.
     */
    class List(val items: kotlin.collections.List<RlpItem>) : RlpItem

    companion object {
        /** An unsigned integer as its minimal bytes. */
        fun uint(value: BigInteger): RlpItem = Bytes(value.toMinimalBytes())
        fun uint(value: Long): RlpItem = uint(BigInteger.valueOf(value))
        fun bytes(value: ByteArray): RlpItem = Bytes(value)
        fun list(vararg items: RlpItem): RlpItem = List(items.toList())
    }
}
