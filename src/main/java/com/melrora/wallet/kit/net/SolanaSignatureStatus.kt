package com.melrora.wallet.kit.net

/** Confirmation state of a signature. */
public class SolanaSignatureStatus(
    public val confirmationStatus: String?,
    public val failed: Boolean,
)
