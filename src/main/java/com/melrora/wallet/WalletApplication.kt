package com.melrora.wallet

import android.app.Application
import com.melrora.wallet.debug.DebugOptions

class WalletApplication : Application() {
    /**
     * Null until the first containerFor; later calls reuse it and ignore their DebugOptions.
     */
    private var instance: AppContainer? = null

    /**
     * Manual-DI root, created by MainActivity through [containerFor].
     */
    val container: AppContainer
        get() = checkNotNull(instance) { "AppContainer is created by MainActivity" }

    /**
     * Create (once) the container, threading debug-only flags through.
     */
    fun containerFor(options: DebugOptions): AppContainer =
        instance ?: AppContainer(this, options).also { instance = it }
}
