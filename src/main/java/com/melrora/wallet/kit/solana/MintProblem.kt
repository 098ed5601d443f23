package com.melrora.wallet.kit.solana

/**
 * Reasons a mint check is refused, carried by MintParse.Refused.
 */
internal enum class MintProblem {
    /** The account exists but is not an SPL mint. */
    NOT_A_MINT,

    /** Token-2022 mint carrying extensions this kit will not bless. */
    EXTENSION_REFUSED,
}
