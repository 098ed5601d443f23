package com.melrora.wallet.debug

/**
 * The set of overrides applied when debug mode is enabled. Pure data.
 */
data class DebugOptions(
    /** Use in-memory storage and settings instead of the persistent ones. */
    val inMemoryStorage: Boolean = false,
    /** Serve every network load from scripted fixtures instead of a live backend. */
    val mockNetwork: Boolean = false,
    /** Seed the demo wallet rather than real entropy. */
    val testWallet: Boolean = false,
    /** Skip the lock-prompt path. */
    val skipLock: Boolean = false,
    /**
     * Simulated broadcast outcome, by name (e.g. `"ERROR"`) rather than the enum itself.
     * `null` (the default) leaves the backend's own default untouched.
     */
    val broadcastOutcome: String? = null,
    /** Network id strings (e.g. `"btc"`) whose loads are made to fail. */
    val failingNetworks: Set<String> = emptySet(),
    /** Whether prices are available at all. Default `true`. */
    val pricesAvailable: Boolean = true,
    /** Whether the primary price source is treated as degraded. Default `false`. */
    val pricesPrimaryDown: Boolean = false,
    /** Start with an empty keystore: no wallet. */
    val emptyWallet: Boolean = false,
    /**
     * Artificial latency, in milliseconds, added to network loads. `null` (the default)
     * leaves the backend's own default latency in effect.
     */
    val latencyMillis: Long? = null,
    /** Seed a pending outgoing transfer. */
    val pendingOutgoing: Boolean = false,
    /** Assets to present as frozen. */
    val frozenAssets: Set<String> = emptySet(),
    /** Allow screenshots and recordings of sensitive screens. */
    val allowScreenshots: Boolean = false,
) {
    /**
     * Every default is the no-override value: flags are false except pricesAvailable, which stays
     * true, and the nullable fields stay null so backend defaults apply. As a data class, any
     * instance built with no arguments equals NONE, so comparing against it tells whether any
     * override is set.
     */
    companion object {
        /** The inert value: every override off. */
        val NONE = DebugOptions()
    }
}
