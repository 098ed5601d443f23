package com.melrora.wallet.kit.net

/** Result of broadcasting an external message. Both fields may be null. */
public class TonSendResult(
    /** Hash of the submitted message, if known. */
    public val messageHash: String?,
    /** Normalized message hash, if known. */
    public val normalizedHash: String?,
)
