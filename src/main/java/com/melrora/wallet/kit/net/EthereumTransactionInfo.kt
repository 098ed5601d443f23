/*
 * Holds one transaction's fields as plain values, and a null block number marks it as pending.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger

class EthereumTransactionInfo(
    val hash: String,
    val blockNumber: BigInteger?,
    val from: String,
    val to: String?,
    val nonce: BigInteger,
    val value: BigInteger,
    val input: ByteArray,
    val gas: BigInteger,
    val type: Int,
    val gasPrice: BigInteger?,
    val maxFeePerGas: BigInteger?,
    val maxPriorityFeePerGas: BigInteger?,
    val chainId: Long?,
) {
    val isPending: Boolean
        get() = blockNumber == null

    /**
     * Prints only the type, so the hash, addresses, amounts and input bytes stay out.
     */
    override fun toString(): String =
        "EthereumTransactionInfo(type=$type)"
}
