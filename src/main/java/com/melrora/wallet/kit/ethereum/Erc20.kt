package com.melrora.wallet.kit.ethereum

import com.melrora.wallet.kit.encoding.Abi
import java.math.BigInteger

/**
 * ERC-20 token call data.
 */
object Erc20 {
    /** `transfer(to, amount)` calldata for the token contract. */
    fun transferData(to: String, amount: BigInteger): ByteArray =
        Abi.transferCall(EthereumAddress.toBytes(to), amount)

    /** `balanceOf(owner)` calldata. */
    fun balanceOfData(owner: String): ByteArray = Abi.balanceOfCall(EthereumAddress.toBytes(owner))
}
