package com.melrora.wallet.kit.ethereum

import com.melrora.wallet.kit.crypto.Hashes
import com.melrora.wallet.kit.encoding.toHex
import java.math.BigInteger

/** A signed raw transaction: the broadcastable bytes plus the signature components. */
class SignedEthereumTransaction(
    val raw: ByteArray,
    val yParity: Int,
    val r: BigInteger,
    val s: BigInteger,
) {
    /** The transaction hash as `0x`-prefixed hex (keccak256 of the raw bytes). */
    val hash: String get() = "0x" + Hashes.keccak256(raw).toHex()

    /** The raw bytes as `0x`-prefixed hex. */
    val rawHex: String get() = "0x" + raw.toHex()
}
