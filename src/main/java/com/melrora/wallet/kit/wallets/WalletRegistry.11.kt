package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.assets.AssetSelectionStore
import com.melrora.wallet.kit.security.SecureKeys
import com.melrora.wallet.kit.security.SecureStore

class WalletRegistry internal constructor(
    private val store: SecureStore,
    private val selections: AssetSelectionStore?,
    private val clock: Clock,
) {
    private var foreignEntries: List<StoredWallet> = ArrayList()

    /**
     * Rebuilds the wallet list from the stored mnemonic keys: one wallet per
     * phrase, ordered by wallet id, the first one selected. Returns null when
     * no phrase is stored. The rebuilt list is written; the keys themselves
     * are left untouched.
     */
    private suspend fun rebuildFromPhrases(defaults: WalletNameDefaults): WalletsState? {
        // A null key listing counts as no phrases, so this returns null.
        val keys = attempt { store.keys() }.orEmpty()
        val mnemonicIds = keys
            .mapNotNull(SecureKeys::parseWalletKey)
            .filter { it.first == "mnemonic" }
            .mapNotNull { WalletIds.fromCompact(it.second) }
            .sorted()
        if (mnemonicIds.isEmpty()) return null
        val now = clock.nowMillis()
        val wallets = mnemonicIds.mapIndexed { index, id ->
            // Default name for the first wallet, numbered by position for the rest.
            val name = if (index == 0) defaults.first else defaults.numbered(index + 1)
            WalletInfo(id, name, now, WalletKind.MNEMONIC, isActive = false, sortOrder = index)
        }
        val state = WalletsState(wallets, wallets.first().id, hasLegacyEntry = true)
        writeList(state)
        return state
    }

    /**
     * Deletes stored wallet keys and asset selections that belong to none of
     * the given wallets nor to the foreign entries.
     */
    private suspend fun sweep(wallets: List<WalletInfo>) {
        // Ids are compared in compact form because that is the form parsed out of stored keys.
        // Foreign entries count as known, so their keys survive.
        val known = (wallets.map { it.id } + foreignEntries.map { it.id })
            .map { WalletIds.compact(it) }
            .toSet()
        // A null result from listing keys counts as no keys, so nothing is deleted.
        attempt { store.keys() }.orEmpty().forEach { key ->
            val (_, hex) = SecureKeys.parseWalletKey(key) ?: return@forEach
            if (hex !in known) attempt { store.delete(key) }
        }
        selections?.let { s ->
            attempt { s.ids() }.orEmpty().forEach { id ->
                if (WalletIds.compact(id) !in known) attempt { s.sweep(id) }
            }
        }
    }
}
