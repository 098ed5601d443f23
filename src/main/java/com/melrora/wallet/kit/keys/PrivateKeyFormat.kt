package com.melrora.wallet.kit.keys

/**
 * The private key format handed out to the user side.
 */
enum class PrivateKeyFormat {
    /** Standard WIF: Base58Check(version ‖ key ‖ 0x01), versions per [PrivateKeyRow.wifVersion]. */
    WIF_COMPRESSED,

    /** Hex with 0x prefix. */
    HEX_0X,

    /** Lowercase hex without prefix. */
    HEX,

    /** Solana keypair: Base58(32 seed bytes ‖ 32 public-key bytes). */
    BASE58_KEYPAIR,
}
