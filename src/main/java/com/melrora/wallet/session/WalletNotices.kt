package com.melrora.wallet.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A latest-value signal for the most recent wallet lifecycle action.
 *
 * Wallet actions (add / switch / delete / rename) post these; a subscriber
 * shows one, then consumes the *exact* value it displayed.
 */
class WalletNotices internal constructor() {
    /**
     * null means nothing is pending. Consuming returns it here.
     */
    private val _current = MutableStateFlow<WalletNotice?>(null)
    val current: StateFlow<WalletNotice?> = _current.asStateFlow()

    /** Publishes [notice], replacing any not-yet-shown one (only the latest matters). */
    fun post(notice: WalletNotice) {
        // StateFlow drops equal values, so reposting an equal notice that has not been consumed
        // emits nothing new.
        _current.value = notice
    }

    /** Clears [notice] once displayed. Returns false when it was already consumed or superseded. */
    fun consume(notice: WalletNotice): Boolean = _current.compareAndSet(notice, null)
}
