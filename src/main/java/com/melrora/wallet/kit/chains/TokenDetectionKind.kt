/*
 * Names the token detection sources a network may be configured with.
 */
package com.melrora.wallet.kit.chains

enum class TokenDetectionKind {
    BLOCKSCOUT,
    TRONGRID,
    SOLANA_RPC,
    TONCENTER,
    NONE,
}
