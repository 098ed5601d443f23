package com.melrora.wallet.session

/**
 * Persists the user's chosen Solana derivation path per wallet.
 */
interface SolanaPathStore {
    /** The stored path for [walletId], or null when never set. */
    suspend fun load(walletId: String): String?

    /** Persist [path] as [walletId]'s chosen path. */
    suspend fun save(walletId: String, path: String)
}
