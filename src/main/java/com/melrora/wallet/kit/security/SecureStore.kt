package com.melrora.wallet.kit.security

/**
 * A small key-value store for the kit's secrets.
 */
interface SecureStore {
    /** Raw bytes stored for [key]. */
    suspend fun read(key: String): ByteArray?

    /** Writes [value] under [key], replacing any previous value. */
    suspend fun write(key: String, value: ByteArray)

    /**
     * Removes [key].
     *
     * Single-key; keys are opaque strings here. Per-wallet scoped keys
     * (see [SecureKeys.forWallet]) can be recognised via [SecureKeys.parseWalletKey].
     */
    suspend fun delete(key: String)

    /**
     * Every key currently stored in this store; empty unless overridden.
     */
    suspend fun keys(): Set<String> = emptySet()

    /** Wipes the whole store. */
    suspend fun clear()
}
