package com.melrora.wallet.kit.service

import java.math.BigInteger

/** The transaction a replacement displaced; [original] is the record itself. */
data class ReplacementSummary(
    val kind: ReplacementKind,
    /** The hash of the replaced transaction. */
    val originalHash: String,
    val originalFee: BigInteger,
    val originalMaxFee: BigInteger,
    val original: TxRecord,
)
