package com.melrora.wallet.kit.service

/**
 * Whether the record to which a [TxReplacementMark] is attached is the original the user replaced
 * or the new transaction replacing it; [TxReplacementMark.otherHash] points at the other side.
 */
enum class TxReplacementRole { ORIGINAL, REPLACEMENT }
