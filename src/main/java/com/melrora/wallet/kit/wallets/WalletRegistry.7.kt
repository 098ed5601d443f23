package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.assets.AssetSelectionStore
import com.melrora.wallet.kit.security.SecureStore
import com.melrora.wallet.kit.security.WalletVault
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

public class WalletRegistry internal constructor(
    private val store: SecureStore,
    private val vault: WalletVault,
    private val selections: AssetSelectionStore? = null,
    /**
     * Read-through cache of the wallets' fingerprints, keyed by wallet id.
     * When it returns `null` we fall back to the vault.
     */
    private val cachedFingerprint: suspend (walletId: String) -> WalletFingerprint?,
    /** Where fingerprinting runs, off the caller's dispatcher. */
    private val cpuDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(WalletsState())
    private var foreignEntries: List<StoredWallet> = emptyList()

    suspend fun clear(): Unit = mutex.withLock {
        // Ids are captured before the index is deleted and the state replaced, so each wallet's
        // own entries can still be deleted afterwards.
        val current = mutableState.value.wallets.map { it.id }
        attempt { store.delete("wallets") }
        (current + foreignEntries.map { it.id }).forEach { deleteWalletEntries(it) }
        // Emptied so a later clear doesn't revisit these ids.
        foreignEntries = emptyList()
        selections?.let { s -> attempt { s.clear() } }
        // State stays initialized but holds no wallets.
        publish(WalletsState(isInitialized = true))
    }

    /**
     * Looks for an already-imported wallet whose fingerprint matches [fingerprint]. Uses
     * the read-through cache, falling back to the vault when it has no entry.
     */
    private suspend fun findDuplicateLocked(fingerprint: WalletFingerprint): WalletInfo? {
        // Returns the first wallet, in state order, whose fingerprint matches. A wallet with
        // neither a cached fingerprint nor a stored mnemonic is skipped.
        mutableState.value.wallets.forEach { wallet ->
            val existing = cachedFingerprint.invoke(wallet.id)
                ?: vault.loadMnemonic(wallet.id)?.let { mnemonic ->
                    withContext(cpuDispatcher) { mnemonic.fingerprintOf() }
                }
                ?: return@forEach
            if (existing.matches(fingerprint)) return wallet
        }
        return null
    }

}
