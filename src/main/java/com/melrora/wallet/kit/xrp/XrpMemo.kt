package com.melrora.wallet.kit.xrp

/** One memo. Any sub-field may be null (it is omitted on the wire). */
class XrpMemo(val memoType: ByteArray? = null, val memoData: ByteArray? = null, val memoFormat: ByteArray? = null)
