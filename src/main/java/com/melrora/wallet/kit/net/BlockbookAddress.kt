/*
 * Models a Blockbook address response decoded with kotlinx.serialization, reading both balances as
 * BigInteger through BigIntegerSerializer.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.Serializable

/**
 * Fields absent from the JSON keep these defaults: zero balances, null paging and no transactions.
 */
@Serializable
data class BlockbookAddress(
    val address: String? = null,
    @Serializable(with = BigIntegerSerializer::class)
    val balance: BigInteger = BigInteger.ZERO,
    @Serializable(with = BigIntegerSerializer::class)
    val unconfirmedBalance: BigInteger = BigInteger.ZERO,
    val page: Int? = null,
    val totalPages: Int? = null,
    val transactions: List<BlockbookTransaction> = emptyList(),
) {
    /**
     * Recomputed on each read; balance 100 plus unconfirmedBalance 25 gives 125.
     */
    val total: BigInteger get() = balance + unconfirmedBalance
}
