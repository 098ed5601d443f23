/*
 * Stores each wallet's asset selection as a string in a Preferences DataStore named "assets". The
 * key for a wallet is a fixed prefix plus the wallet's compact id. Reads go through one helper
 * that turns IOException into empty preferences. Writes and deletes go through edit. The separate
 * legacy key can be read and removed on its own, and clear wipes every key, legacy included.
 */
package com.melrora.wallet.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melrora.wallet.kit.assets.AssetSelectionStore
import com.melrora.wallet.kit.wallets.WalletIds
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/**
 * The delegate is a top-level extension, so every instance in the process shares one DataStore for
 * the "assets" file.
 */
private val Context.assetsDataStore: DataStore<Preferences> by preferencesDataStore(name = "assets")

/**
 * DataStore-backed [AssetSelectionStore], one Preferences key per wallet (compact id), plus the
 * legacy single-key selection that can be read and deleted separately.
 */
class DataStoreAssetSelectionStore(context: Context) : AssetSelectionStore {

    // The application context is used so the store never holds a shorter-lived context.
    private val store = context.applicationContext.assetsDataStore

    // Read errors fall back to empty preferences; anything else is rethrown.
    private suspend fun preferences() =
        store.data.catch { if (it is IOException) emit(emptyPreferences()) else throw it }.first()

    override suspend fun read(walletId: String): String? =
        preferences()[keyFor(walletId)]

    override suspend fun write(walletId: String, value: String) {
        store.edit { it[keyFor(walletId)] = value }
    }

    override suspend fun delete(walletId: String) {
        store.edit { it.remove(keyFor(walletId)) }
    }

    // Recovers wallet ids from key names rather than values. The legacy key "asset_selection" has
    // no trailing underscore, so it fails the prefix test and is skipped.
    override suspend fun walletIds(): Set<String> =
        preferences().asMap().keys
            .mapNotNull { key ->
                if (key.name.startsWith(WALLET_PREFIX)) {
                    // If WalletIds.fromCompact returns null for a suffix, mapNotNull drops that
                    // key.
                    WalletIds.fromCompact(key.name.removePrefix(WALLET_PREFIX))
                } else {
                    null
                }
            }
            .toSet()

    override suspend fun readLegacy(): String? = preferences()[LEGACY_SELECTION]

    override suspend fun deleteLegacy() {
        store.edit { it.remove(LEGACY_SELECTION) }
    }

    // This removes every key, the legacy selection included.
    override suspend fun clear() {
        store.edit { it.clear() }
    }

    // For a wallet whose compact id is abc, the key is asset_selection_abc.
    private fun keyFor(walletId: String) =
        stringPreferencesKey("$WALLET_PREFIX${WalletIds.compact(walletId)}")

    private companion object {
        const val WALLET_PREFIX = "asset_selection_"
        val LEGACY_SELECTION = stringPreferencesKey("asset_selection")
    }
}
