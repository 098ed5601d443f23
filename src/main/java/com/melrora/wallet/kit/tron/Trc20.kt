package com.melrora.wallet.kit.tron

import com.melrora.wallet.kit.encoding.Abi
import java.math.BigInteger

/** TRC-20 call helpers that take 21-byte TRON addresses and ABI-encode their 20-byte account part. */
object Trc20 {
    const val TRANSFER_FUNCTION = "transfer(address,uint256)"
    const val BALANCE_OF_FUNCTION = "balanceOf(address)"

    /** ABI parameters `[ address(21→20) ‖ amount ]` of a `transfer(address,uint256)` call. */
    fun transferParameter(to21: ByteArray, amount: BigInteger): ByteArray =
        Abi.transferParameters(account20(to21), amount)

    /** Full `transfer(address,uint256)` call data. */
    fun transferData(to21: ByteArray, amount: BigInteger): ByteArray =
        Abi.transferCall(account20(to21), amount)

    /** ABI-encoded owner address parameter of `balanceOf(address)`. */
    fun balanceOfParameter(owner21: ByteArray): ByteArray = Abi.address(account20(owner21))

    private fun account20(address21: ByteArray): ByteArray {
        // Byte is signed, so masking with 0xff compares it as 0..255. Any other length or leading
        // byte throws, and the 0x41 byte is dropped so the ABI encoder receives only the 20-byte
        // account.
        require(address21.size == 21 && address21[0].toInt() and 0xff == 0x41) { "not a TRON address" }
        return address21.copyOfRange(1, 21)
    }
}
