package com.melrora.wallet.kit.net

/** One transaction signature with its slot, block time and outcome. */
public class SolanaSignatureInfo(
    public val signature: String,
    public val slot: Long?,
    public val blockTime: Long?,
    public val failed: Boolean,
    public val confirmationStatus: String?,
)
