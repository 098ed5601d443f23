package com.melrora.wallet.kit.net

/** One token account: its address and account info. */
public class SolanaTokenAccountEntry(
    public val address: String,
    public val account: SolanaAccountInfo,
)
