package com.melrora.wallet.kit.encoding

import com.melrora.wallet.kit.crypto.Hashes
import java.math.BigInteger

/**
 * EVM ABI encoding shared by the engine, transaction decoding and token catalog resolution.
 */
internal object Abi {
    const val TRANSFER_SIGNATURE: String = "transfer(address,uint256)"
    const val BALANCE_OF_SIGNATURE: String = "balanceOf(address)"
    private val UINT256_MAX: BigInteger = BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE)

    /** First four bytes of the Keccak-256 hash of a function signature. */
    fun selector(signature: String): ByteArray =
        Hashes.keccak256(signature.toByteArray(Charsets.US_ASCII)).copyOfRange(0, 4)

    val TRANSFER_SELECTOR: ByteArray = selector(TRANSFER_SIGNATURE)
    val BALANCE_OF_SELECTOR: ByteArray = selector(BALANCE_OF_SIGNATURE)

    /** 20-byte account → 32-byte left-padded ABI word. */
    fun address(account20: ByteArray): ByteArray {
        require(account20.size == 20) { "ABI address must be 20 bytes" }
        // The account goes after 32 - 20 = 12 zero bytes, as the ABI address word requires.
        return ByteArray(32 - account20.size) + account20
    }

    /** 32-byte big-endian ABI word. */
    fun uint256(value: BigInteger): ByteArray {
        // Negative values and anything above 2^256 - 1 are rejected before conversion to fixed
        // width.
        require(value.signum() >= 0 && value <= UINT256_MAX) { "value out of uint256 range" }
        return value.toFixedBytes(32)
    }

    /** The two ABI words (no selector) of a `transfer(to, amount)` call. */
    fun transferParameters(to20: ByteArray, amount: BigInteger): ByteArray =
        address(to20) + uint256(amount)

    fun transferCall(to20: ByteArray, amount: BigInteger): ByteArray =
        TRANSFER_SELECTOR + transferParameters(to20, amount)

    fun balanceOfCall(owner20: ByteArray): ByteArray = BALANCE_OF_SELECTOR + address(owner20)

    /**
     * Decodes a standard ERC-20 `transfer(address,uint256)` call. Returns the recipient and
     * amount, or null for anything else (other selectors, malformed lengths, address words with
     * non-zero padding).
     */
    fun decodeTransferCall(data: ByteArray): Pair<ByteArray, BigInteger>? {
        // The call must be exactly the selector plus two words: 4 + 32 + 32 = 68 bytes. Any
        // trailing data rejects it.
        if (data.size != 4 + 32 + 32) return null
        if (!data.copyOfRange(0, 4).contentEquals(TRANSFER_SELECTOR)) return null
        // Bytes 4..15 are the address word's 12 padding bytes. If any is non-zero, the call is
        // rejected rather than truncated to 20 bytes.
        if (data.copyOfRange(4, 16).any { it != 0.toByte() }) return null
        val to = data.copyOfRange(16, 36)
        // Signum 1 reads the word as unsigned, so a set top bit still yields a positive amount.
        val amount = BigInteger(1, data.copyOfRange(36, 68))
        return to to amount
    }
}
