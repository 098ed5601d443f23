package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.security.WalletVault
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Members used here, declared elsewhere in the class:
//   val wallets: List<WalletInfo>
//   val active: WalletInfo
//   suspend fun commit(next: WalletsState)
//   suspend fun deleteWalletEntries(walletId: String)
class WalletRegistry(
    private val vault: WalletVault
) {

    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(
        WalletsState(wallets = emptyList(), isLoading = true)
    )

    suspend fun delete(walletId: String): DeleteWalletResult {
        mutex.withLock {
            val current = mutableState.value
            val removed = current.byId(walletId) ?: return DeleteWalletResult.NotFound
            val remainingRaw = current.wallets.filterNot { it.id == walletId }
            // Indices are renumbered contiguously: deleting index 1 of three leaves indices 0 and
            // 1.
            val remaining = remainingRaw.mapIndexed { index, wallet -> wallet.copy(index = index) }
            val nextActive = when {
                // Keep the active wallet unless it is being deleted or unset; otherwise pick the
                // first remaining wallet, or null if none remain.
                current.activeId != walletId && current.activeId != null -> current.activeId
                else -> remaining.firstOrNull()?.id
            }
            val next = current.copy(wallets = remaining, activeId = nextActive)
            // State is committed before stored entries are deleted.
            commit(next)
            // Stored entries are removed even if the caller is cancelled after the state commit.
            withContext(NonCancellable) {
                deleteWalletEntries(walletId)
            }
            return DeleteWalletResult.Deleted(deleted = removed, activeAfter = next.active)
        }
    }

    suspend fun loadMnemonic(walletId: String): Mnemonic? {
        // Unknown ids return null without touching the vault; this check skips the mutex.
        if (mutableState.value.byId(walletId) == null) return null
        return vault.loadMnemonic(walletId)
    }
}
