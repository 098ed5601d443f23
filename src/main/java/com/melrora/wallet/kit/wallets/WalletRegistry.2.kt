package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.crypto.Mnemonic
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Duplicate-wallet lookups run under the registry mutex.
class WalletRegistry {
    private val mutex = Mutex()

    /**
     * Mutex is not reentrant; never call this while already holding it.
     */
    suspend fun findDuplicate(fingerprint: WalletFingerprint): WalletInfo =
        mutex.withLock { findDuplicateLocked(fingerprint) }

    /**
     * Fingerprint is derived before locking, so only the lookup holds the mutex.
     */
    suspend fun findDuplicate(mnemonic: Mnemonic): WalletInfo =
        findDuplicate(fingerprint(mnemonic))

}
