package com.melrora.wallet.kit.net

/** A recent blockhash and the last block height at which it stays valid. */
public class SolanaBlockhash(
    public val blockhash: String,
    public val lastValidBlockHeight: Long,
)
