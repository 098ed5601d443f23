package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.assets.AssetSelectionStore
import com.melrora.wallet.kit.security.SecureKeys
import com.melrora.wallet.kit.security.SecureStore
import java.util.concurrent.CancellationException

class WalletRegistry(
    private val store: SecureStore,
    private val selections: AssetSelectionStore? = null,) {

    /**
     * Copies the legacy entry at [base] into the per-wallet slot for [walletId] and reads it
     * back, **without** deleting the original. Does nothing when there is no legacy entry.
     *
     * A failure is rethrown when [required] is set; otherwise the target slot is cleared on a
     * best-effort basis and the failure is swallowed.
     */
    private suspend fun copyLegacyEntry(base: String, walletId: String, required: Boolean) {
        // The target key is computed outside the try so the catch can delete a partial copy.
        val keyV2Target = SecureKeys.forWallet(base, walletId)
        try {
            val legacy = store.read(base) ?: return
            try {
                store.write(keyV2Target, legacy)
                // Read the copy back so a target that fails to hold the value is reported here.
                val back = store.read(keyV2Target)
                try {
                    if (back == null || !back.contentEquals(legacy)) {
                        // This lands in the catch below, so a mismatch is rethrown when required
                        // and the target is cleared otherwise.
                        throw IllegalStateException("migrated entry does not read back")
                    }
                } finally {
                    back?.let { it.fill(0) }
                }
            } finally {
                // Both buffers are zeroed on every path, including a failed write.
                legacy.fill(0)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, which would otherwise swallow it
            // and skip the target cleanup rule.
            throw e
        } catch (e: Exception) {
            if (required) {
                throw e
            }
            // Not required: clear any partial copy at the target and carry on.
            attempt { store.delete(keyV2Target) }
        }
    }

    /**
     * Deletes the legacy per-wallet entries and the asset selections, tolerating every failure.
     */
    private suspend fun deleteLegacyEntries() {
        for (base in SecureKeys.PER_WALLET) {
            attempt { store.delete(base) }
        }
        // Without a selection store, only the keys are deleted.
        selections?.let { sel -> attempt { sel.clear() } }
    }
}
