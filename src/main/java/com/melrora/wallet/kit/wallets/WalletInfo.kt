package com.melrora.wallet.kit.wallets

/** Public, non-secret wallet metadata. */
data class WalletInfo(
    val id: String,
    val name: String,
    val createdAtMillis: Long,
    val kind: WalletKind = WalletKind.MNEMONIC,
    val backedUp: Boolean,
    val order: Int,
    /** Solana derivation-path style, or null if none is set. */
    val solanaPath: String? = null,
)
