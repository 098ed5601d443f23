package com.melrora.wallet.session

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.security.AutoLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the wallet's locked/unlocked state and decides, from lifecycle events and the auto-lock
 * delay, when the wallet must require unlock. The timestamp source is the injected [Clock].
 */
class LockManager(private val clock: Clock) {

    /**
     * Starts locked; only unlock or onWalletAvailable(false) opens it.
     */
    private val state = MutableStateFlow(true)
    val locked: StateFlow<Boolean> = state.asStateFlow()

    /** Whether a wallet exists at all. */
    @Volatile
    var walletExists: Boolean = false
        private set

    /** Auto-lock policy; its delay decides when a backgrounded wallet relocks. */
    @Volatile
    var autoLock: AutoLock = AutoLock.DEFAULT

    /** Clock millis when the app last went to background; null while foregrounded. */
    private var backgroundedAt: Long? = null

    /** App went to background: start the auto-lock grace clock. */
    @Synchronized
    fun onBackground() {
        // The grace clock runs only for an existing, unlocked wallet; backgrounding while locked
        // records nothing, so the next foreground returns early.
        if (walletExists && !state.value) {
            backgroundedAt = clock.nowMillis()
        }
    }

    /** App returned to foreground: lock only if the grace window elapsed while backgrounded. */
    @Synchronized
    fun onForeground() {
        val started = backgroundedAt ?: return
        // Cleared before any check so a repeated foreground cannot relock from a stale timestamp.
        backgroundedAt = null
        if (!walletExists) {
            return
        }
        // With delayMillis 30000 and backgrounding at 1000, a return at 31000 locks, while one at
        // 30999 stays unlocked.
        if (clock.nowMillis() - started >= autoLock.delayMillis) {
            state.value = true
        }
    }

    /** Explicitly lock now (e.g. user taps lock); no grace period. */
    @Synchronized
    fun lock() {
        backgroundedAt = null
        // Without a wallet the state is left as it is.
        if (walletExists) {
            state.value = true
        }
    }

    /** The unlock flow succeeded: clear the grace clock and open the gate. */
    @Synchronized
    fun unlock() {
        backgroundedAt = null
        state.value = false
    }

    /** A wallet is available; [startLocked] decides whether it begins locked. */
    @Synchronized
    fun onWalletAvailable(startLocked: Boolean) {
        walletExists = true
        backgroundedAt = null
        state.value = startLocked
    }

    /** The wallet was removed. */
    @Synchronized
    fun onWalletRemoved() {
        walletExists = false
        backgroundedAt = null
        state.value = true
    }
}
