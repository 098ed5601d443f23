package com.melrora.wallet.kit.assets

/** Why a token's metadata was refused entirely. */
public enum class TokenRejection {
    /** `decimals()` was missing or not acceptable. */
    INVALID_DECIMALS,

    /** `symbol()` was missing or not acceptable. */
    INVALID_SYMBOL,
}
