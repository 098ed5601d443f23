/*
 * Keeps a hashed passcode and a lockout counter in a secure store and checks entered passcodes
 * against them. Any call that touches lockout state runs under one mutex, and hashing runs on a
 * CPU dispatcher. Verify loads the lockout state and refuses while locked out. Otherwise it
 * decodes the stored hash, compares the entry and saves the success or failure state. Lockout
 * state is stored as JSON, and unreadable data falls back to a fresh state.
 */
package com.melrora.wallet.kit.security

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class PasscodeManager(
    private val store: SecureStore,
    private val hasher: PasscodeHasher,
    private val policy: LockoutPolicy,
    private val cpuDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Serializes set, status and verify, so one call's lockout read-modify-write cannot overwrite
     * another's.
     */
    private val mutex = Mutex()

    // The stored hash is wiped from memory right after the presence check.
    suspend fun isSet(): Boolean = store.read(HASH_KEY)?.also { it.fill(0) } != null

    suspend fun set(passcode: CharArray) {
        mutex.withLock {
            val hash = withContext(cpuDispatcher) { hasher.hash(passcode) }
            store.write(HASH_KEY, hash.encode().toByteArray(Charsets.US_ASCII))
            // A new passcode also resets lockout to the success state.
            saveLockout(policy.recordSuccess())
        }
    }

    suspend fun status(): LockStatus = mutex.withLock { policy.status(loadLockout()) }

    suspend fun verify(passcode: CharArray): PasscodeCheck = mutex.withLock {
        val state = loadLockout()
        when (val status = policy.status(state)) {
            is LockStatus.LockedOut -> PasscodeCheck.LockedOut(status.remainingMillis)
            is LockStatus.Unlocked -> {
                val bytes = store.read(HASH_KEY) ?: error("passcode is not set")
                val stored = try {
                    PasscodeHash.decode(String(bytes, Charsets.US_ASCII))
                } finally {
                    bytes.fill(0)
                } ?: error("passcode is not set")
                val matches = withContext(cpuDispatcher) { hasher.verify(passcode, stored) }
                if (matches) {
                    saveLockout(policy.recordSuccess())
                    PasscodeCheck.Success
                } else {
                    // The failure is recorded against the state read at the top, which stays
                    // current because the mutex is still held.
                    val next = policy.recordFailure(state)
                    saveLockout(next)
                    // Status is recomputed on the new state, so the caller learns whether this
                    // failure started a lockout.
                    when (val after = policy.status(next)) {
                        is LockStatus.LockedOut -> PasscodeCheck.Wrong(0, after.remainingMillis)
                        is LockStatus.Unlocked -> PasscodeCheck.Wrong(after.attemptsBeforeLockout, 0L)
                    }
                }
            }
        }
    }

    private suspend fun loadLockout(): LockoutState {
        val bytes = store.read(LOCKOUT_KEY) ?: return LockoutState()
        // Unreadable lockout data falls back to a fresh state; the raw bytes are wiped either way.
        val loaded = try {
            runCatching { lockoutJson.decodeFromString(LockoutState.serializer(), String(bytes, Charsets.UTF_8)) }
                .getOrNull()
        } finally {
            bytes.fill(0)
        } ?: return LockoutState()
        val adjusted = policy.migrate(loaded)
        // The state is written back only when migrate changed it, so ordinary loads cause no
        // write.
        if (adjusted != loaded) saveLockout(adjusted)
        return adjusted
    }

    private suspend fun saveLockout(state: LockoutState) {
        store.write(LOCKOUT_KEY, lockoutJson.encodeToString(LockoutState.serializer(), state).toByteArray(Charsets.UTF_8))
    }

    private companion object {
        const val HASH_KEY = "passcode_hash"
        const val LOCKOUT_KEY = "passcode_lockout"
        /**
         * Unknown keys are ignored, so saved state with extra fields still decodes instead of
         * resetting.
         */
        val lockoutJson = Json { ignoreUnknownKeys = true }
    }
}
