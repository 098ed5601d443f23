package com.melrora.wallet.kit.tron

/**
 * A TRON `TriggerSmartContract`: a call of the contract at `contractAddress` with call data `data`,
 * optionally carrying a TRX value and a token value.
 */
class TriggerSmartContract(
    val ownerAddress: ByteArray,
    val contractAddress: ByteArray,
    val callValue: Long,
    val data: ByteArray,
    val callTokenValue: Long,
    val tokenId: Long,
)
