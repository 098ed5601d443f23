package com.melrora.wallet.kit.wallets

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WalletRegistry {
    /**
     * Every mutation holds this lock across its read of mutableState.value and its commit, so
     * concurrent updates cannot overwrite each other.
     */
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(WalletsState.EMPTY)
    val state: StateFlow<WalletsState> = mutableState.asStateFlow()

    /**
     * Records a wallet's Solana path. No-op if the wallet is unknown or already
     * has a path. Returns true only when the path was newly recorded.
     */
    suspend fun setSolanaPath(walletId: String, path: String): Boolean = mutex.withLock {
        val current = mutableState.value
        val wallet = current.byId(walletId) ?: return@withLock false
        // The first recorded path wins; later calls never overwrite it.
        if (wallet.solanaPath != null) return@withLock false
        val updated = wallet.copy(solanaPath = path)
        val next = current.copy(
            wallets = current.wallets.map { if (it.id == walletId) updated else it }
        )
        // The list is written before the new state is published, so if writeList throws, observers
        // never see the path.
        writeList(next)
        publish(next)
        true
    }

    /** Make a wallet the active one. Returns the wallet, or null if unknown. */
    suspend fun setActive(walletId: String): WalletInfo? = mutex.withLock {
        val current = mutableState.value
        val wallet = current.byId(walletId) ?: return@withLock null
        // Re-selecting the active wallet skips the commit.
        if (current.activeId != walletId) {
            val next = current.copy(activeId = walletId)
            commit(next)
        }
        wallet
    }

    /** Rename a wallet. Validates fully before any write. */
    suspend fun rename(walletId: String, name: String): RenameWalletResult = mutex.withLock {
        val current = mutableState.value
        val wallet = current.byId(walletId) ?: return@withLock RenameWalletResult.NotFound
        val valid = when (val validation = WalletNames.validate(name)) {
            is WalletNameValidation.Invalid ->
                return@withLock RenameWalletResult.InvalidName(validation.error)
            is WalletNameValidation.Valid -> validation.name
        }
        val renamed = wallet.copy(name = valid)
        // Stores the validated name, not the raw input, and skips the commit when nothing changed.
        if (renamed != wallet) {
            val next = current.copy(
                wallets = current.wallets.map { if (it.id == walletId) renamed else it }
            )
            commit(next)
        }
        RenameWalletResult.Renamed(renamed)
    }

}
