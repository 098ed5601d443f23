package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.EvmTransactionType
import java.math.BigInteger

/** Decoded original of an EVM transaction, sufficient to rebuild it. */
class EvmOriginal(
    val hash: String,
    val nonce: BigInteger,
    val to: ByteArray,
    val value: BigInteger,
    val data: ByteArray,
    val gasLimit: BigInteger,
    val type: EvmTransactionType,
    val maxFeePerGas: BigInteger,
    val maxPriorityFeePerGas: BigInteger,
)
