package com.melrora.wallet.kit.solana

/** An account an instruction reads or writes, with its signature need. */
class AccountMeta(
    val pubkey: ByteArray,
    val isSigner: Boolean,
    val isWritable: Boolean,
) {
    init {
        require(pubkey.size == 32) { "Solana keys are 32 bytes" }
    }

    /**
     * Throws IllegalArgumentException when the address does not decode to a 32-byte key.
     */
    constructor(address: String, isSigner: Boolean, isWritable: Boolean) : this(
        SolanaAddress.requireKey(address), isSigner, isWritable,
    )

    override fun toString(): String = "AccountMeta(signer=$isSigner, writable=$isWritable)"
}
