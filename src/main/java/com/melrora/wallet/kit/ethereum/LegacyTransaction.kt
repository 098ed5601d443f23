package com.melrora.wallet.kit.ethereum

import com.melrora.wallet.kit.crypto.Hashes
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.encoding.Rlp
import com.melrora.wallet.kit.encoding.RlpItem
import java.math.BigInteger

/**
 * Legacy (type-0) Ethereum transaction with EIP-155 replay protection.
 * `to`: 20-byte address, or empty for contract creation.
 */
data class LegacyTransaction(
    val chainId: Long,
    val nonce: BigInteger,
    val gasPrice: BigInteger,
    val gasLimit: BigInteger,
    val to: ByteArray,
    val value: BigInteger,
    val data: ByteArray,
) {
    private fun baseFields(): List<RlpItem> = listOf(
        RlpItem.uint(nonce),
        RlpItem.uint(gasPrice),
        RlpItem.uint(gasLimit),
        RlpItem.bytes(to),
        RlpItem.uint(value),
        RlpItem.bytes(data),
    )

    /** RLP([nonce, gasPrice, gasLimit, to, value, data, chainId, 0, 0]) — the EIP-155 preimage. */
    fun signingData(): ByteArray =
        Rlp.encode(RlpItem.List(baseFields() + listOf(RlpItem.uint(chainId), RlpItem.uint(0L), RlpItem.uint(0L))))

    fun signingHash(): ByteArray = Hashes.keccak256(signingData())

    fun sign(privateKey: ByteArray): SignedEthereumTransaction {
        val sig = Secp256k1.sign(signingHash(), privateKey)
        // EIP-155 v packs the chain id with the recovery id: chainId 1 with recoveryId 1 gives v =
        // 38.
        val v = BigInteger.valueOf(chainId * 2 + 35 + sig.recoveryId)
        // Same field order as signingData, with the chainId, 0, 0 tail replaced by v, r, s.
        val signedItems = baseFields() + listOf(RlpItem.uint(v), RlpItem.uint(sig.r), RlpItem.uint(sig.s))
        return SignedEthereumTransaction(
            raw = Rlp.encode(RlpItem.List(signedItems)),
            yParity = sig.recoveryId,
            r = sig.r,
            s = sig.s,
        )
    }

    // Content equality (signingData covers all fields incl. the chain id).
    override fun equals(other: Any?): Boolean =
        other is LegacyTransaction && other.signingData().contentEquals(signingData())

    /**
     * Derived from the same encoding as equals, so equal transactions hash equally; each call
     * re-encodes the fields.
     */
    override fun hashCode(): Int = signingData().contentHashCode()
}
