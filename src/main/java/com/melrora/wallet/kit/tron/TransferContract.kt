package com.melrora.wallet.kit.tron

/**
 * A TRON `TransferContract`: owner address, recipient address and amount.
 */
class TransferContract(
    val ownerAddress: ByteArray,
    val toAddress: ByteArray,
    val amount: Long,
)
