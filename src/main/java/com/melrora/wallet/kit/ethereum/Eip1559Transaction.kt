package com.melrora.wallet.kit.ethereum

import com.melrora.wallet.kit.crypto.Hashes
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.encoding.Rlp
import com.melrora.wallet.kit.encoding.RlpItem
import java.math.BigInteger

/**
 * An EIP-1559 fee-market (type-2) transaction.
 *
 * The chain ID is included in the signing payload and in the signed RLP.
 *
 * Validation happens at construction: wrong-size recipients and a priority fee above the max
 * fee are rejected up front.
 */
data class Eip1559Transaction(
    val chainId: Long,
    val nonce: BigInteger,
    val maxPriorityFeePerGas: BigInteger,
    val maxFeePerGas: BigInteger,
    val gasLimit: BigInteger,
    val to: ByteArray,
    val value: BigInteger,
    val data: ByteArray,
) {
    init {
        require(to.size == 20) { "recipient must be 20 bytes" }
        require(maxPriorityFeePerGas <= maxFeePerGas) { "priority fee exceeds max fee" }
    }

    /**
     * The field order is part of the signed encoding, and reordering it changes every hash. The
     * access list is always empty.
     */
    private fun fields(): List<RlpItem> = listOf(
        RlpItem.uint(chainId),
        RlpItem.uint(nonce),
        RlpItem.uint(maxPriorityFeePerGas),
        RlpItem.uint(maxFeePerGas),
        RlpItem.uint(gasLimit),
        RlpItem.bytes(to),
        RlpItem.uint(value),
        RlpItem.bytes(data),
        RlpItem.List(emptyList()), // access list
    )

    /** What is hashed for signing: `0x02 || rlp([chainId, nonce, ...])`. */
    fun unsignedPayload(): ByteArray = byteArrayOf(TYPE) + Rlp.encode(RlpItem.List(fields()))

    /**
     * Keccak-256 over the payload, including the leading type byte.
     */
    fun signingHash(): ByteArray = Hashes.keccak256(unsignedPayload())

    fun sign(privateKey: ByteArray): SignedEthereumTransaction {
        val signature = Secp256k1.sign(signingHash(), privateKey)
        // Only a recovery id of 0 or 1 fits the yParity field.
        check(signature.recoveryId < 2) { "unrepresentable recovery id" }
        // The signed form is the same type byte and fields, followed by yParity, r and s.
        val signed = byteArrayOf(TYPE) + Rlp.encode(
            RlpItem.List(
                fields() + listOf(
                    RlpItem.uint(signature.recoveryId.toLong()), // yParity
                    RlpItem.uint(signature.r),
                    RlpItem.uint(signature.s),
                ),
            ),
        )
        return SignedEthereumTransaction(signed, signature.recoveryId, signature.r, signature.s)
    }

    /**
     * Data-class equality would compare the ByteArray fields by reference. Comparing encoded
     * payloads treats equal contents as equal and matches hashCode.
     */
    override fun equals(other: Any?): Boolean =
        other is Eip1559Transaction && unsignedPayload().contentEquals(other.unsignedPayload())

    override fun hashCode(): Int = unsignedPayload().contentHashCode()

    private companion object {
        /** The transaction type byte for EIP-1559. */
        const val TYPE: Byte = 0x02
    }
}
