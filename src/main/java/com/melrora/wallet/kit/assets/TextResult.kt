package com.melrora.wallet.kit.assets

/** Outcome of decoding a text-valued contract getter (name or symbol). */
public sealed interface TextResult {
    /**
     * Carries the decoded text together with the wire layout it came from.
     */
    public data class Ok(val value: String, val layout: TextLayout) : TextResult
    public data class Error(val error: TextError) : TextResult
}
