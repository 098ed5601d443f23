/*
 * Holds per-wallet selection strings in a concurrent map keyed by wallet id, plus one optional
 * legacy value given at construction; deleting the legacy value or clearing the store sets it to
 * null.
 */
package com.melrora.wallet.kit.assets

import java.util.concurrent.ConcurrentHashMap

/** In-memory [AssetSelectionStore]. */
public class InMemoryAssetSelectionStore(private var legacy: String? = null) : AssetSelectionStore {
    private val values = ConcurrentHashMap<String, String>()
    public override suspend fun read(walletId: String): String? = values[walletId]
    public override suspend fun write(walletId: String, value: String) {
        values[walletId] = value
    }

    public override suspend fun delete(walletId: String) {
        values.remove(walletId)
    }

    /**
     * Copies the keys, so later writes or deletes don't change the returned set.
     */
    public override suspend fun walletIds(): Set<String> = values.keys.toSet()
    public override suspend fun readLegacy(): String? = legacy
    public override suspend fun deleteLegacy() {
        legacy = null
    }

    /**
     * Clearing resets both the per-wallet entries and the legacy value.
     */
    public override suspend fun clear() {
        values.clear()
        legacy = null
    }
}
