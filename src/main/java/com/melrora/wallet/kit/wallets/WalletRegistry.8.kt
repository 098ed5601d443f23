package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.security.SecureStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

class WalletRegistry internal constructor(
    private val store: SecureStore,
    private val mutableState: MutableStateFlow<WalletsState>,
    private val json: Json,
) {
    companion object

    /**
     * The raw stored entries whose kind this build cannot construct, captured
     * when the list is read. [writeList] re-appends the entries it still knows
     * nothing about on every rewrite, so saving never drops them. Empty before
     * the first decoded read.
     */
    private var foreignEntries: List<StoredWallet> = emptyList()

    /**
     * Commits [ordered], renumbered sequentially from zero, as the new wallet
     * list. An order that produces no change skips the write entirely.
     */
    private suspend fun commitOrder(current: WalletsState, ordered: List<WalletInfo>) {
        val renumbered = ordered.mapIndexed { index, wallet -> wallet.copy(order = index) }
        // This compares the whole list, including each order. Moving a wallet to its current
        // position yields the same list, so nothing is written.
        if (renumbered == current.wallets) return

        commit(current.copy(wallets = renumbered))
    }

    /** Persists [next], then publishes it as the observable state. */
    private suspend fun commit(next: WalletsState) {
        // The write runs first: if it throws, the observable state is never updated and stays
        // matched to what is stored.
        writeList(next)
        publish(next)
    }

    /** Publishes [next] as the new observable state. */
    private fun publish(next: WalletsState) {
        // Forces loaded to true whatever next carries.
        mutableState.value = next.copy(loaded = true)
    }

    /**
     * The saved wallet list, or `null` when nothing is stored.
     *
     * Undecodable bytes fall back to [rebuildFromPhrases] with [defaults]; with
     * nothing to recover the load fails rather than silently erasing.
     *
     * @throws WalletListCorruptException when the stored wallet list cannot be decoded
     */
    private suspend fun readList(defaults: WalletNameDefaults): WalletsState? {
        val bytes = store.read("wallets") ?: return null
        val decoded = runCatching {
            json.decodeFromString(StoredWallets.serializer(), String(bytes, Charsets.UTF_8))
        }
        // Wipes the read buffer whether decoding succeeded or failed. runCatching keeps a decode
        // error from skipping this line before the fallback or the throw.
        bytes.fill(0)
        return decoded.getOrNull()?.let { normalize(it) }
            ?: rebuildFromPhrases(defaults)
            ?: throw WalletListCorruptException(decoded.exceptionOrNull())
    }

    /**
     * Builds the observable state from a decoded [stored] list: invalid ids,
     * duplicates, and unknown kinds are left out; names are validated or
     * truncated; entries are ordered by their stored order and renumbered
     * sequentially; and the active id is kept when it still resolves, otherwise
     * falling through to the first wallet.
     *
     * The raw unknown-kind entries are captured into [foreignEntries] and
     * carried on every persist.
     */
    private fun normalize(stored: StoredWallets): WalletsState {
        // Invalid ids are dropped before deduplication, so distinctBy keeps the first valid entry
        // for each id.
        val valid = stored.wallets.filter { WalletIds.isValid(it.id) }
            .distinctBy { it.id }

        // Capture the unknown-kind entries before they are dropped from the list
        // the UI sees: they must survive every later persist.
        foreignEntries = valid.filter { WalletKind.fromStored(it.kind) == null }

        val wallets = valid
            .mapNotNull { stored ->
                val kind = WalletKind.fromStored(stored.kind) ?: return@mapNotNull null
                WalletInfo(
                    id = stored.id,
                    name = (WalletNames.validate(stored.name) as? WalletNameValidation.Valid)?.name
                        ?: stored.name.take(30),
                    createdAtMillis = stored.createdAtMillis,
                    kind = kind,
                    backedUp = stored.backedUp,
                    order = stored.order,
                    solanaPath = stored.solanaPath,
                )
            }
            .sortedBy { it.order }
            .mapIndexed { index, wallet -> wallet.copy(order = index) }
        // With no known wallets, the active id is null.
        val activeId = stored.activeId.takeIf { id -> wallets.any { it.id == id } }
            ?: wallets.firstOrNull()?.id
        return WalletsState(wallets, activeId, loaded = true)
    }

    /**
     * Persists [state] to secure storage.
     *
     * The unknown-kind entries captured by [normalize] are re-appended after the
     * known wallets on every write, so saving a known wallet never drops an
     * entry of a kind this build cannot construct.
     */
    private suspend fun writeList(state: WalletsState) {
        val known = state.wallets.map { wallet ->
            StoredWallet(
                id = wallet.id,
                name = wallet.name,
                createdAtMillis = wallet.createdAtMillis,
                kind = wallet.kind.storedName,
                backedUp = wallet.backedUp,
                order = wallet.order,
                solanaPath = wallet.solanaPath,
            )
        }
        // Re-append the unknown-kind entries after the known wallets, at their
        // sequential order positions, skipping ids already present.
        val preserved = foreignEntries
            .filterNot { retained -> known.any { it.id == retained.id } }
            .mapIndexed { index, retained -> retained.copy(order = known.size + index) }
        val stored = StoredWallets(activeId = state.activeId, wallets = known + preserved)
        val bytes = json.encodeToString(StoredWallets.serializer(), stored).toByteArray(Charsets.UTF_8)
        try {
            // The finally wipes the encoded plaintext even when the write throws.
            store.write("wallets", bytes)
        } finally {
            bytes.fill(0)
        }
    }
}
