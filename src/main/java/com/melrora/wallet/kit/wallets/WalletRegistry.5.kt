package com.melrora.wallet.kit.wallets

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class WalletRegistry {

    /**
     * Each operation reads, changes and writes the state under this lock, so concurrent calls
     * cannot overwrite each other's changes.
     */
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(WalletsState.EMPTY)
    public val state: StateFlow<WalletsState> = mutableState.asStateFlow()

    /** Move [walletId] to [toIndex] in the stored order. Returns false if not found. */
    public suspend fun move(walletId: String, toIndex: Int): Boolean = mutex.withLock {
        val current = mutableState.value
        val from = current.wallets.indexOfFirst { it.id == walletId }
        if (from < 0) return@withLock false
        // The target index is clamped against the list without the moved wallet.
        val reordered = current.wallets.toMutableList().apply {
            val wallet = removeAt(from)
            // With three wallets, toIndex 10 becomes 2, which appends. A negative index moves the
            // wallet to the front.
            add(toIndex.coerceIn(0, size), wallet)
        }
        commitOrder(current, reordered)
        true
    }

    /** Set a full custom order. [orderedIds] must be a permutation of the current ids. */
    public suspend fun reorder(orderedIds: List<String>): Boolean = mutex.withLock {
        val current = mutableState.value
        if (orderedIds.size != current.wallets.size) return@withLock false
        val ours = current.wallets.map { it.id }.toSet()
        // Together with the size check, this rejects duplicates. For example, [a, a, b] against
        // wallets a, b, c has the right size but a smaller set.
        if (ours != orderedIds.toSet()) return@withLock false
        val reordered = orderedIds.map { id -> current.wallets.first { it.id == id } }
        commitOrder(current, reordered)
        true
    }

    /** Set the backed-up flag of [walletId]. Returns false if not found. */
    public suspend fun setBackedUp(walletId: String, backedUp: Boolean = true): Boolean = mutex.withLock {
        val current = mutableState.value
        val target = current.byId(walletId) ?: return@withLock false
        // An unchanged flag skips the commit but still returns true.
        if (target.backedUp != backedUp) {
            val updated = current.wallets.map {
                if (it.id == walletId) it.copy(backedUp = backedUp) else it
            }
            commit(current.copy(wallets = updated))
        }
        true
    }
}
