package com.melrora.wallet.kit.solana

import com.melrora.wallet.kit.encoding.Base58

/** A program-derived address plus its bump seed. */
class ProgramAddress(val address: ByteArray, val bump: Int) {
    val base58: String get() = Base58.encode(address)

    /**
     * Shows only the bump; read base58 for the address itself.
     */
    override fun toString(): String = "ProgramAddress($bump)"
}
