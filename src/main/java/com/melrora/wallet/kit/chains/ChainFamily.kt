package com.melrora.wallet.kit.chains

/** The chain families the kit supports. */
enum class ChainFamily {
    /**
     * Declaration order fixes each entry's ordinal and the order of values().
     */
    BITCOIN,
    EVM,
    TRON,
    XRP,
    LITECOIN,
    DOGECOIN,
    SOLANA,
    TON;

    /** True for the Ed25519 families (Solana and TON). */
    val usesEd25519: Boolean get() = this == SOLANA || this == TON
}
