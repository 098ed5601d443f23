package com.melrora.wallet.kit.security

/** How long the wallet may stay in the background before re-locking. */
public enum class AutoLock(
    /** The background delay in milliseconds; `0` means lock immediately. */
    public val delayMillis: Long,
) {
    /** Lock the moment the app leaves the foreground. */
    IMMEDIATELY(0L),

    /** Lock after one minute in the background (the default). */
    ONE_MINUTE(60_000L),

    /** Lock after five minutes in the background. */
    FIVE_MINUTES(5 * 60_000L),

    /** Lock after fifteen minutes in the background. */
    FIFTEEN_MINUTES(15 * 60_000L);

    /**
     * DEFAULT is ONE_MINUTE, so the wallet locks after 60_000 ms in the background unless another
     * delay is chosen.
     */
    public companion object {
        /** The default auto-lock delay. */
        public val DEFAULT: AutoLock = ONE_MINUTE
    }
}
