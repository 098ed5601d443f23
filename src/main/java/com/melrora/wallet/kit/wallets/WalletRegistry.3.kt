package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.security.WalletVault
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owner of the ordered list of imported wallets and the active-wallet id.
 *
 * Every mutation runs under `mutex` and re-reads the current state inside the lock.
 */
class WalletRegistry internal constructor(
    private val vault: WalletVault,
    private val clock: Clock,
    private val cpuDispatcher: CoroutineDispatcher,
    private val newId: () -> String,
    private val mutex: Mutex,
    private val mutableState: MutableStateFlow<WalletsState>,
) {

    /**
     * Insert a wallet under a newly generated id, store its recovery phrase, and optionally make it active.
     * Any failure after the id is generated removes the wallet's stored entries before rethrowing.
     */
    suspend fun add(
        mnemonic: Mnemonic,
        name: String,
        backedUp: Boolean,
        fingerprint: WalletFingerprint?,
        activate: Boolean,
        solanaPath: String?,
        prepare: suspend (String) -> Unit,
    ): AddWalletResult = mutex.withLock {
        val current = mutableState.value
        check(current.loaded) { "wallet list is not loaded" }
        // Cheapest checks first: the limit, then the name, both before the fingerprint is derived.
        if (current.wallets.size >= 20) return AddWalletResult.LimitReached
        val validName = when (val validated = WalletNames.validate(name)) {
            is WalletNameValidation.Valid -> validated.name
            is WalletNameValidation.Invalid ->
                return AddWalletResult.InvalidName(validated.error)
        }
        // A supplied fingerprint saves the derivation. Checking for a duplicate before `newId` and every storage
        // write means a duplicate never writes anything that then has to be deleted.
        val print = fingerprint ?: withContext(cpuDispatcher) { walletFingerprint(mnemonic) }
        val existing = findDuplicateLocked(print)
        if (existing != null) return AddWalletResult.Duplicate(existing)

        val id = newId()
        // This check sits outside the try because nothing is written yet, so there is nothing to
        // roll back.
        check(WalletIds.isValid(id)) { "invalid wallet id" }
        try {
            // Storage first, list second; the phrase is written and then read back.
            vault.saveMnemonic(id, mnemonic)
            check(vault.loadMnemonic(id) == mnemonic) { "stored recovery phrase does not read back" }
            // Inside the rollback: a throw here reaches the deletes below.
            prepare(id)
            // The wallet is appended at the end: with two wallets it gets orderIndex 2.
            val wallet =
                WalletInfo(
                    id = id,
                    name = validName,
                    createdAtMillis = clock.nowMillis(),
                    kind = WalletKind.MNEMONIC,
                    backedUp = backedUp,
                    orderIndex = current.wallets.size,
                    derivedSolanaPath = solanaPath,
                )
            // When no wallet is active yet, the new one becomes active even with `activate` false,
            // so a first import always leaves an active wallet.
            val next =
                current.copy(
                    wallets = current.wallets + wallet,
                    activeId = if (activate || current.activeId == null) id else current.activeId,
                )
            // The list is persisted before it is published, so observers never see a wallet that
            // is not stored; if this write throws, the state stays unchanged and the rollback
            // runs.
            writeList(next)
            publish(next)
            AddWalletResult.Added(wallet)
        } catch (failure: Throwable) {
            // NonCancellable so that a cancellation arriving mid-rollback cannot skip the cleanup.
            withContext(NonCancellable) { deleteWalletEntries(id) }
            // The original failure is rethrown after cleanup, cancellation included.
            throw failure
        }
    }
}
