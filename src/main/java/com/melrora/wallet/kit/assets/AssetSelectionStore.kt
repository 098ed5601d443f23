package com.melrora.wallet.kit.assets

/**
 * Read/write the enabled-token selection for a wallet as a single string (or
 * `null` when there is no explicit selection).
 *
 * Two key namespaces live side by side: the per-wallet one, keyed by wallet id,
 * and a legacy one without a wallet id.
 */
interface AssetSelectionStore {
    /**
     * Only readLegacy and deleteLegacy reach the legacy namespace; the walletId methods use the
     * per-wallet keys.
     */
    suspend fun read(walletId: String): String?
    suspend fun write(walletId: String, value: String)
    suspend fun delete(walletId: String)

    /** Every wallet id that has a selection. */
    suspend fun walletIds(): Set<String>

    suspend fun clear()

    // ── Legacy namespace ──
    suspend fun readLegacy(): String?
    suspend fun deleteLegacy()
}
