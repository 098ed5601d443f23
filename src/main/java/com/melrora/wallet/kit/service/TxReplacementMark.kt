/*
 * Tags a transaction with its replacement kind, role, counterpart hash and settlement.
 */
package com.melrora.wallet.kit.service

data class TxReplacementMark(
    val kind: ReplacementKind,
    val role: TxReplacementRole,
    val otherHash: String,
    val settled: Boolean,
)
