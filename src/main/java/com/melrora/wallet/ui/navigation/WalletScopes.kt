package com.melrora.wallet.ui.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Owns one [ViewModelStore] per wallet key, so each wallet's ViewModels are kept until its
 * scope is dropped or all scopes are cleared.
 */
class WalletScopes : ViewModel() {

    private val stores = mutableMapOf<String, ViewModelStore>()

    /** Returns a long-lived owner for [walletKey], creating it on first request. */
    fun owner(walletKey: String): ViewModelStoreOwner {
        val store = stores.getOrPut(walletKey) { ViewModelStore() }
        // Each call returns a new owner object, but all owners for one key share the same store.
        return object : ViewModelStoreOwner {
            override val viewModelStore: ViewModelStore = store
        }
    }

    /** Retains only [walletKey]'s scope; clears and drops all others. Returns cleared keys. */
    fun retainOnly(walletKey: String): List<String> {
        // Keys are copied into a list first, so removing entries never mutates the map
        // mid-iteration.
        val dropped = stores.keys.filter { it != walletKey }
        dropped.forEach { stores.remove(it)?.clear() }
        return dropped
    }

    fun clearAll() {
        stores.values.forEach { it.clear() }
        stores.clear()
    }

    override fun onCleared() = clearAll()
}
