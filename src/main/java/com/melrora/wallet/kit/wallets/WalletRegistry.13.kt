package com.melrora.wallet.kit.wallets

import kotlinx.serialization.Serializable

/**
 * Stored data missing a field decodes to version 1, no active wallet, no wallets.
 */
class WalletRegistry {
    // Persisted form of the registry: format version, id of the active wallet and the stored wallets.
    @Serializable
    private data class StoredWallets(
        val version: Int = 1,
        val activeId: String? = null,
        val wallets: List<StoredWallet> = emptyList(),
    )

    companion object
}
