package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.assets.AssetSelectionStore
import com.melrora.wallet.kit.security.SecureKeys
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

class WalletRegistry(
    private val state: StateFlow<WalletsState>,
    private val assets: AssetSelectionStore?,
    private val clock: Clock,
    private val newId: () -> String,
) {
    // Migrates a single legacy wallet into the registry, copying its stored entries and
    // asset selection and rolling back the new entries on failure.
    private suspend fun migrateSingleWallet(name: String): WalletsState {
        val id = newId()
        // Checked before the try, so a bad id fails before anything is written and there is
        // nothing to roll back.
        check(WalletIds.isValid(id)) { "invalid wallet id" }
        try {
            // Copy the legacy mnemonic entry first; it is required.
            copyLegacyEntry("mnemonic", id, required = true)
            // Copy the optional per-wallet entries.
            for (base in SecureKeys.PER_WALLET - "mnemonic") {
                copyLegacyEntry(base, id, required = false)
            }
            // With no asset store, or no legacy selection, asset migration is skipped and the
            // wallet still migrates.
            assets?.let { store ->
                store.readLegacy()?.let { legacy ->
                    store.write(id, legacy)
                    // A selection that does not read back equal throws here, which triggers the
                    // rollback below.
                    check(store.read(id) == legacy) { "migrated asset selection does not read back" }
                }
            }
            // Sanitize the caller-supplied name.
            val validName = (WalletNames.validate(name) as? WalletNameValidation.Valid)?.name
                ?: name.take(30)
            val wallet = WalletInfo(
                id = id,
                name = validName,
                createdAtMillis = clock.nowMillis(),
                kind = WalletKind.MNEMONIC,
                backedUp = true,
                0,
            )
            val newState = WalletsState(wallets = listOf(wallet), active = wallet.id, migrated = true)
            // Write registry state -> delete legacy entries on success.
            writeList(newState)
            // Legacy entries are deleted only after writeList succeeds, so a failure there leaves
            // them in place.
            deleteLegacyEntries()
            return newState
        } catch (t: Throwable) {
            // Roll back partial new-key copies (legacy entries are untouched for recovery).
            // NonCancellable so cancellation cannot abort the cleanup delete.
            withContext(NonCancellable) { deleteWalletEntries(id) }
            // The original failure is rethrown after cleanup.
            throw t
        }
    }

}
