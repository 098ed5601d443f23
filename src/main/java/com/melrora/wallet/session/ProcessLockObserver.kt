/*
 * Relays the observed lifecycle's start and stop callbacks to the lock manager as foreground and
 * background events.
 */
package com.melrora.wallet.session

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Forwards foreground/background transitions to the [LockManager].
 */
class ProcessLockObserver(
    private val lockManager: LockManager,
) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        lockManager.onForeground()
    }

    /**
     * Background is signalled on stop rather than pause, so an owner that is only paused never
     * reaches the lock manager.
     */
    override fun onStop(owner: LifecycleOwner) {
        lockManager.onBackground()
    }
}
