/*
 * Links an original transaction hash to its replacement on one network and keeps the original
 * record; accepted defaults to true.
 */
package com.melrora.wallet.kit.service

data class TxReplacementEntry(
    val networkId: String,
    val originalHash: String,
    val replacementHash: String,
    val kind: ReplacementKind,
    val originalAssetId: String,
    val replacementAssetId: String,
    val createdAtMillis: Long,
    val original: TxRecord,
    val accepted: Boolean = true,
)
